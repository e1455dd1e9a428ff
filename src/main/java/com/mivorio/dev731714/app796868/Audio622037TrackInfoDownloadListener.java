/*
 * Forwards loaded track info for the captured item to Audio622037.showTrackInfo. A failed download
 * with code -3 or -1 stores its message in lastBadHtml, and other codes are ignored.
 */
package com.mivorio.dev731714.app796868;

final class Audio622037TrackInfoDownloadListener implements TrackInfoListener
{
  final Audio622037 outer;
  final AudioItem item;

  Audio622037TrackInfoDownloadListener(Audio622037 audio, AudioItem item)
  {
    this.outer = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfoUpdated(StreamMetadata info)
  {
    this.outer.showTrackInfo(this.item, info);
  }

  public final void onDownloadFailed(String message, int code)
  {
    if ((code == -3) || (code == -1))
      this.outer.lastBadHtml = message;
  }
}
