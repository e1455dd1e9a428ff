/*
 * Fallback for Audio622053 that shows dialog 2 for the captured item with only its trackId and
 * trackType, and sets infoLoaded first.
 */
package com.mivorio.dev731714.app796868;

final class Audio622053TrackInfoFallbackRunnable
  implements Runnable
{
  final Audio622053 audio;
  final AudioItem item;

  Audio622053TrackInfoFallbackRunnable(Audio622053 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    audio.removeDialog(3);
    Audio622053.access$5300(audio);
    // Here access$5500 runs before any field is set, whereas Audio622053TrackInfoLoadedListener
    // calls it after setting infoLoaded.
    Audio622053.access$5500(audio);
    audio.trackId = item.trackId;
    audio.artist = "";
    audio.album = "";
    audio.details = "";
    audio.description = "";
    audio.trackType = item.trackType;
    Audio622053.access$5100(audio);
    audio.infoLoaded = true;
    audio.showDialog(2);
  }
}
