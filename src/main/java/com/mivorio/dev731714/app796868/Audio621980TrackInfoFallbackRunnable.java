package com.mivorio.dev731714.app796868;

final class Audio621980TrackInfoFallbackRunnable
  implements Runnable
{
  final Audio621980 audio;
  final AudioItem item;

  Audio621980TrackInfoFallbackRunnable(Audio621980 audio, AudioItem audioItem)
  {
    this.audio = audio;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    // Leaves the same state as a null trackInfo in Audio621980TrackInfoLoadedListener, but the pending item is
    // cleared before the fields are set.
    this.audio.removeDialog(3);
    this.audio.trackInfoTask = null;
    this.audio.gettingTrackInfo = null;
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;

    this.audio.trackInfoScrollY = 0;

    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
