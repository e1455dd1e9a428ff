package com.mivorio.dev731714.app796868;

final class Audio622032TrackInfoDownloadListener implements TrackInfoListener
{
  final Audio622032 owner;
  final AudioItem item;
  
  Audio622032TrackInfoDownloadListener(Audio622032 paramAudio622032, AudioItem paramAudioItem)
  {
    this.owner = paramAudio622032;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfoUpdated(StreamMetadata paramTrackInfo2)
  {
    this.owner.showTrackInfo(this.item, paramTrackInfo2);
  }
  
  public final void onDownloadFailed(String paramString, int paramInt)
  {
    // Only codes -3 and -1 keep the response text in owner.lastBadHtml. Any other failure code is
    // ignored.
    if ((paramInt == -3) || (paramInt == -1)) {
      this.owner.lastBadHtml = paramString;
    }
  }
}
