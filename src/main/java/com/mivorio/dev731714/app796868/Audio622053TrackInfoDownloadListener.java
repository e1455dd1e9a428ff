/*
 * Passes a downloaded TrackInfo2 with the captured item to Audio622053.access$3300. On error, it
 * stores the message in errorMessage only for codes -3 and -1 and ignores other codes.
 */
package com.mivorio.dev731714.app796868;

final class Audio622053TrackInfoDownloadListener
  implements TrackInfoDownloader.DownloadListener
{
  final Audio622053 audio;
  final AudioItem item;

  Audio622053TrackInfoDownloadListener(Audio622053 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onResult(TrackInfo2 trackInfo)
  {
    Audio622053.access$3300(audio, item, trackInfo);
  }
  
  @Override
  public final void onError(String message, int code)
  {
    if ((code == -3) || (code == -1)) {
      audio.errorMessage = message;
    }
  }
}
