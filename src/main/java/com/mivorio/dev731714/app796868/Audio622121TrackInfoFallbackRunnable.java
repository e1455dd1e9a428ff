package com.mivorio.dev731714.app796868;

/**
 * Shows dialog 2 with only the item's title and URL and blank tags. The fields match a null lookup
 * result in Audio622121TrackInfoLoadedListener.
 */
final class Audio622121TrackInfoFallbackRunnable
  implements Runnable
{
  final Audio622121 audio;
  final AudioItem item;
  
  Audio622121TrackInfoFallbackRunnable(Audio622121 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.cancelTrackInfoLookup();
    this.audio.prepareTrackInfoDialog();
    this.audio.trackTitle = this.item.title;
    this.audio.trackArtist = "";
    this.audio.trackAlbum = "";
    this.audio.trackGenre = "";
    this.audio.trackComment = "";
    this.audio.trackUrl = this.item.url;
    this.audio.SetUiElementValues();
    this.audio.trackInfoLoaded = true;
    this.audio.showDialog(2);
  }
}
