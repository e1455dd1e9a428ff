/*
 * Listener holding an Audio622029 and an item. Updated track info goes to showTrackInfo with that
 * item, and failed downloads with status -3 or -1 store their html.
 */
package com.mivorio.dev731714.app796868;

final class Audio622029TrackInfoDownloadListener implements TrackInfoListener {
  public void onDownloadFailed(String html, int status) {
    // Only statuses -3 and -1 record the html; any other status leaves lastBadHtml unchanged.
    if (status == -3 || status == -1) {
      audio.lastBadHtml = html;
    }
  }
  @Override
  public void onTrackInfoUpdated(StreamMetadata trackInfo) {
    audio.showTrackInfo(item, trackInfo);
  }
  private final Audio622029 audio;
  private final AudioItem item;
  Audio622029TrackInfoDownloadListener(Audio622029 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
}
