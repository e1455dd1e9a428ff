/*
 * Receives one AudioItem's track download for Audio622103: a completed result is passed with its
 * item to access$3300, and some status messages are kept.
 */
package com.mivorio.dev731714.app796868;

import com.mivorio.dev731714.app796868.TrackInfoDownloader.DownloadListener;

final class Audio622103TrackInfoDownloadListener implements DownloadListener
{

  final Audio622103 audio;
  final AudioItem item;

  @Override
  public final void onDownloadStatus(String message, int code)
  {
    if (code == -3 || code == -1)
    {
      // Codes other than -3 and -1 leave trackInfoMessage as it was.
      audio.trackInfoMessage = message;
    }
  }

  @Override
  public final void onDownloadComplete(TrackInfo2 trackInfo)
  {
    Audio622103.access$3300(audio, item, trackInfo);
  }

  Audio622103TrackInfoDownloadListener(Audio622103 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
}
