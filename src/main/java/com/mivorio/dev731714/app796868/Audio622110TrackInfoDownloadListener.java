/*
 * Download listener bound to one AudioItem. Completed track info goes to
 * Audio622110.onTrackInfoDownloaded with that item, and errors with code -3 or -1 store their
 * message in trackInfoError.
 */
package com.mivorio.dev731714.app796868;

final class Audio622110TrackInfoDownloadListener implements TrackInfoDownloader.DownloadListener {
  final Audio622110 activity;
  final AudioItem item;

  Audio622110TrackInfoDownloadListener(Audio622110 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onDownloadComplete(TrackInfo2 trackInfo) {
    // The item captured at construction is passed along, so the result stays matched to the entry
    // that started the download.
    Audio622110.onTrackInfoDownloaded(this.activity, this.item, trackInfo);
  }

  @Override
  public final void onDownloadError(String message, int errCode) {
    // Only codes -3 and -1 store the message; any other code is ignored here.
    if (errCode == -3 || errCode == -1) {
      activity.trackInfoError = message;
    }
  }
}
