/*
 * Carries a track download for one AudioItem back to Audio622100, handing the result with the item
 * to access$3300 and keeping the response text of selected errors.
 */
package com.mivorio.dev731714.app796868;

final class Audio622100TrackInfoDownloadListener implements TrackLoader.DownloadListener {
  final Audio622100 audio;
  final AudioItem item;

  Audio622100TrackInfoDownloadListener(Audio622100 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onDownloaded(TrackInfo2 trackInfo)
  {
    Audio622100.access$3300(audio, this.item, trackInfo);
  }

  @Override
  public final void onError(String response, int errorCode)
  {
    if ((errorCode == -3) || (errorCode == -1))
    {
      // Any other code leaves lastBadHtml unchanged.
      audio.lastBadHtml = response;
    }
  }
}
