package com.mivorio.dev731714.app796868;

/**
 * Shows the track info dialog with only the item's title and description. Unlike the listener,
 * the pending item is cleared before the fields are filled.
 */
final class Audio621981ShowTrackInfoFallback
  implements Runnable
{
  private final Audio621981 owner;
  private final AudioItem item;

  Audio621981ShowTrackInfoFallback(Audio621981 paramAudio621981, AudioItem paramAudioItem)
  {
    this.owner = paramAudio621981;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    this.owner.pendingLoader = null;
    this.owner.pendingItem = null;
    this.owner.trackInfoTitle = this.item.title;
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
