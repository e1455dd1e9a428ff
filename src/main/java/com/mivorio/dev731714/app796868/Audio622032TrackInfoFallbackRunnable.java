/*
 * Shows dialog 2 for an item without any fetched metadata: dialog 3 is removed, the running task
 * and pending item are cleared, and only title and description are taken from the item.
 */
package com.mivorio.dev731714.app796868;

final class Audio622032TrackInfoFallbackRunnable implements Runnable
{
  final Audio622032 owner;
  final AudioItem item;
  
  Audio622032TrackInfoFallbackRunnable(Audio622032 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    this.owner.currentTask = null;
    // Unlike the TrackInfo listener, the pending item is cleared here before showingTrackInfo becomes true.
    this.owner.pendingItem = null;
    this.owner.trackInfoTitle = this.item.title;
    // Artist, album, year and shoutcast are blanked so values from an earlier item are
    // overwritten.
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
