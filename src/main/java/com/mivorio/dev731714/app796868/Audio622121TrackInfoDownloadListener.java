/*
 * Relays download events for one item. A downloaded TrackInfo2 goes to onTrackInfoDownloaded with
 * the item, and a status with code -3 or -1 saves its message in downloadStatusMessage.
 */
package com.mivorio.dev731714.app796868;

final class Audio622121TrackInfoDownloadListener
  implements TrackLoader.DownloadListener
{
  final Audio622121 audio;
  final AudioItem item;
  
  Audio622121TrackInfoDownloadListener(Audio622121 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onDownloaded(TrackInfo2 trackInfo)
  {
    this.audio.onTrackInfoDownloaded(this.item, trackInfo);
  }
  
  @Override
  public final void onStatus(String message, int code)
  {
    if ((code == -3) || (code == -1)) {
      this.audio.downloadStatusMessage = message;
    }
  }
}
