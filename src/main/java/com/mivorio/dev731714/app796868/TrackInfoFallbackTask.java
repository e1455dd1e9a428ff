/*
 * Falls back when track info can't be fetched: it closes dialog 3, clears the pending task and
 * item, fills the track-info fields from the item's title and description with blanks elsewhere,
 * resets scrolling to the top, and opens dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class TrackInfoFallbackTask implements Runnable {
  final Audio622406 owner;
  final AudioItem item;
  TrackInfoFallbackTask(Audio622406 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.currentTask = null;
    owner.pendingItem = null;
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
