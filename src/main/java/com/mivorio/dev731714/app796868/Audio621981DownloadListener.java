/*
 * Forwards stream metadata for one audio item to its owner, and records the URL of a download that
 * failed with either of two specific codes.
 */
package com.mivorio.dev731714.app796868;

final class Audio621981DownloadListener
  implements TrackInfoListener
{
  private final Audio621981 owner;
  private final AudioItem item;

  Audio621981DownloadListener(Audio621981 paramAudio621981, AudioItem paramAudioItem)
  {
    this.owner = paramAudio621981;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfoUpdated(StreamMetadata trackInfo)
  {
    this.owner.showTrackInfo(this.item, trackInfo);
  }

  public final void onDownloadFailed(String url, int code)
  {
    // Only codes -3 and -1 are recorded; any other failure code leaves lastFailedUrl unchanged.
    if ((code == -3) || (code == -1))
      this.owner.lastFailedUrl = url;
  }
}
