/*
 * Forwards StreamInfoDownloader callbacks for one AudioItem to the Audio621988 activity that
 * created it.
 */
package com.mivorio.dev731714.app796868;

final class Audio621988_DownloadListener
implements
  StreamInfoDownloader.Listener 
{
  final AudioItem item;
  final Audio621988 activity;

  Audio621988_DownloadListener(Audio621988 audio, AudioItem item)
  {
    super();
    activity = audio;
    this.item = item;
  }

  @Override
  public final void onStreamInfo(StreamInfo trackInfo){
      activity.handleStreamInfo(item, trackInfo);
  }

  @Override
  public final void onDownloadResult(String html, int statusCode){
    // The downloaded html is stored on the activity only for status codes -3 and -1.
    if (statusCode == -3 || statusCode == -1) activity.lastHtml = html;
  }

}
