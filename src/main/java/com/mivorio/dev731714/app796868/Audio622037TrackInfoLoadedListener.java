/*
 * Updates Audio622037's track-info fields for one AudioItem when track info arrives and shows
 * dialog 2. It clears infoTask at the start and pendingItem at the end.
 */
package com.mivorio.dev731714.app796868;

final class Audio622037TrackInfoLoadedListener implements TrackInfoListener
{
  final Audio622037 outer;
  final AudioItem item;

  Audio622037TrackInfoLoadedListener(Audio622037 audio, AudioItem item)
  {
    this.outer = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfoUpdated(StreamMetadata info)
  {
    this.outer.removeDialog(3);
    this.outer.infoTask = null;
    this.outer.trackInfoTitle = this.item.title;
    // A null info gives empty artist, album and year instead of null strings.
    if (info != null)
    {
      this.outer.trackInfoArtist = info.artist;
      this.outer.trackInfoAlbum = info.album;
      this.outer.trackInfoYear = info.year;
    }
    else
    {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    // Shoutcast is always blanked and the scroll offset is reset to 0.
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.trackInfoScrollY = 0;
    this.outer.showingTrackInfo = true;
    this.outer.pendingItem = null;
    this.outer.showDialog(2);
  }
}
