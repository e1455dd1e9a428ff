package com.mivorio.dev731714.app796868;

final class Audio622100TrackInfoDownloadListener implements TrackLoader.DownloadListener {
  final Audio622100 this$0;
  final AudioItem val$item;

  Audio622100TrackInfoDownloadListener(Audio622100 this$0, AudioItem item)
  {
    this.this$0 = this$0;
    this.val$item = item;
  }

  @Override
  public final void onDownloaded(TrackInfo2 trackInfo)
  {
    Audio622100.access$3300(this$0, this.val$item, trackInfo);
  }

  @Override
  public final void onError(String response, int errorCode)
  {
    // Only error codes -3 and -1 keep the response, as lastBadHtml. All other errors are dropped.
    if ((errorCode == -3) || (errorCode == -1))
    {
      this$0.lastBadHtml = response;
    }
  }
}
