/*
 * Relays one item's track-info download to its Audio621987. Loaded info goes, with the item, to a
 * static Audio621987 method, and some errors record their message on the activity.
 */
package com.mivorio.dev731714.app796868;

final class Audio621987TrackInfoDownloadListener
  implements StreamInfoTask2.DownloadListener
{
  /**
   * Both fields are set once, binding each listener to one request.
   */
  final Audio621987 audio;
  final AudioItem item;

  Audio621987TrackInfoDownloadListener(Audio621987 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfoDownloaded(TrackInfo2 trackInfo)
  {
    Audio621987.access$3300(this.audio, this.item, trackInfo);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 keep the message; other codes are ignored.
    if ((code == -3) || (code == -1))
      this.audio.streamErrorMessage = message;
  }
}
