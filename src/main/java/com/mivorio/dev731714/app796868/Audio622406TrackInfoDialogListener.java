/*
 * Copies one item's title and description, plus artist, album and year from the arriving metadata,
 * into the Audio622406 track info fields. It then resets scroll to 0, clears pendingItem and shows
 * dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class Audio622406TrackInfoDialogListener implements TrackInfoListener
{
  final Audio622406 owner;
  final AudioItem item;
  Audio622406TrackInfoDialogListener(Audio622406 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  @Override
  public final void onTrackInfoUpdated(final StreamMetadata trackInfo) {
    // Removing dialog 3 and clearing the running lookup first means no values from a previous
    // track remain.
    owner.removeDialog(3);
    owner.currentTask = null;
    owner.trackInfoTitle = item.title;
    // Null metadata leaves artist, album and year as empty strings rather than null.
    if(trackInfo != null) {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    }
    else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    // pendingItem is cleared only after every field is set, just before dialog 2 opens.
    owner.pendingItem = null;
    owner.showDialog(2);
  }
}
