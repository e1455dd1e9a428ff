package com.mivorio.dev731714.app796868;

/**
 * Shows only the item's title and description, with every other field blank.
 */
final class Audio622037TrackInfoFallbackRunnable implements Runnable
{
  final Audio622037 outer;
  final AudioItem item;

  Audio622037TrackInfoFallbackRunnable(Audio622037 audio, AudioItem item)
  {
    this.outer = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    this.outer.infoTask = null;
    // Same result as the null-info path of Audio622037TrackInfoLoadedListener, except that the pending item is cleared before the
    // fields are filled.
    this.outer.pendingItem = null;
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.trackInfoScrollY = 0;
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
