package com.mivorio.dev731714.app796868;

final class Audio622084TrackInfoDownloadListener implements TrackInfoListener
{
  
  Audio622084TrackInfoDownloadListener(Audio622084 audio622084, AudioItem audioitem)
  {
    activity = audio622084;
    item = audioitem;
  }

  public final void onDownloadFailed(String s, int i)
  {
    // Only codes -3 and -1 record the URL as lastBadUrl; other codes are ignored.
    if(i == -3 || i == -1)
      activity.lastBadUrl = s;
  }

  @Override
  public final void onTrackInfoUpdated(StreamMetadata trackinfo2)
  {
    // Shows the info for the item this listener was created with.
    activity.showTrackInfo(item, trackinfo2);
  }

  final Audio622084 activity;
  final AudioItem item;
}
