package com.mivorio.dev731714.app796868;

final class Audio622029TrackInfoDownloadListener implements TrackInfoListener {
  public void onDownloadFailed(String html, int status) {
    // Only statuses -3 and -1 record the html; any other status leaves lastBadHtml unchanged.
    if (status == -3 || status == -1) {
      global.lastBadHtml = html;
    }
  }
  @Override
  public void onTrackInfoUpdated(StreamMetadata trackInfo2) {
    global.showTrackInfo(item, trackInfo2);
  }
  private final Audio622029 global;
  private final AudioItem item;
  Audio622029TrackInfoDownloadListener(Audio622029 global, AudioItem item) {
    this.global = global;
    this.item = item;
  }
}
