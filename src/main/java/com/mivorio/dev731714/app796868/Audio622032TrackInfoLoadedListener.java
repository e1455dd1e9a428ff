/*
 * Copies track info for one AudioItem into Audio622032's shared track-info fields when the
 * listener fires, then dismisses dialog 3 and shows dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class Audio622032TrackInfoLoadedListener implements TrackInfoListener
{
  final Audio622032 owner;
  final AudioItem item;
  
  Audio622032TrackInfoLoadedListener(Audio622032 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfoUpdated(StreamMetadata trackInfo)
  {
    this.owner.removeDialog(3);
    // The task is cleared before the new values are assigned.
    this.owner.currentTask = null;
    this.owner.trackInfoTitle = this.item.title;
    // Artist, album and year come from trackInfo only when it is non-null; otherwise they become
    // empty strings, never null.
    if (trackInfo != null)
    {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    // The scroll offset restarts at 0 for every item shown.
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    // Cleared after showingTrackInfo is set.
    this.owner.pendingItem = null;
    this.owner.showDialog(2);
  }
}
