/*
 * Routes a track-info lookup for one AudioItem back to Audio622084: results go to showTrackInfo
 * with the item, and some failures record the URL.
 */
package com.mivorio.dev731714.app796868;

final class Audio622084TrackInfoDownloadListener implements TrackInfoListener
{
  
  Audio622084TrackInfoDownloadListener(Audio622084 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  public final void onDownloadFailed(String url, int code)
  {
    // Any other code leaves lastBadUrl as it was.
    if(code == -3 || code == -1)
      activity.lastBadUrl = url;
  }

  @Override
  public final void onTrackInfoUpdated(StreamMetadata trackInfo)
  {
    activity.showTrackInfo(item, trackInfo);
  }

  final Audio622084 activity;
  final AudioItem item;
}
