package com.mivorio.dev731714.app796868;

final class Audio621980$18
  implements Runnable
{
  final Audio621980 audio;
  final AudioItem item;

  Audio621980$18(Audio621980 audio2, AudioItem audioItem)
  {
    this.audio = audio2;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    // Leaves the same state as a null trackInfo in Audio621980$17, but the stop timer is reset
    // before the fields are set.
    this.audio.removeDialog(3);
    this.audio.clearSuccessAudioItem();
    this.audio.resetStopTimer();
    this.audio.itemKey = this.item.key;
    this.audio.title = "";
    this.audio.artist = "";
    this.audio.album = "";
    this.audio.lyrics = "";
    this.audio.itemUrl = this.item.url;

    this.audio.setupForSite();

    this.audio.trackInfoLoaded = true;
    this.audio.showDialog(2);
  }
}
