/*
 * Hands track info for the captured item to Audio622032.showTrackInfo. On a failed download it
 * stores the returned text in lastBadHtml, but only for codes -3 and -1.
 */
package com.mivorio.dev731714.app796868;

final class Audio622032TrackInfoDownloadListener implements TrackInfoListener
{
  final Audio622032 owner;
  final AudioItem item;
  
  Audio622032TrackInfoDownloadListener(Audio622032 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfoUpdated(StreamMetadata trackInfo)
  {
    this.owner.showTrackInfo(this.item, trackInfo);
  }
  
  public final void onDownloadFailed(String html, int code)
  {
    if ((code == -3) || (code == -1)) {
      this.owner.lastBadHtml = html;
    }
  }
}
