/*
 * Runnable that removes dialog 3, clears trackInfoTask and pendingItem, fills the track info
 * fields from the item's title and description with every other field empty, resets the scroll and
 * shows dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class Audio622084TrackInfoFallbackRunnable
  implements Runnable
{

     Audio622084TrackInfoFallbackRunnable(Audio622084 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    activity.trackInfoTask = null;
    activity.pendingItem = null;
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }

  final Audio622084 activity;
  final AudioItem item;
}
