/*
 * Forwards a downloaded TrackInfo2 with its AudioItem to the static
 * Audio622011.onTrackInfoDownloaded, and records some error messages in trackInfoError.
 */
package com.mivorio.dev731714.app796868;

final class Audio622011TrackInfoDownloadListener implements TrackInfoDownloader.DownloadListener {

    final Audio622011 activity;

    final AudioItem audioItem;

    Audio622011TrackInfoDownloadListener(Audio622011 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onDownloaded(TrackInfo2 trackInfo2) {
        Audio622011.onTrackInfoDownloaded(this.activity, this.audioItem, trackInfo2);
    }

    @Override
    public final void onError(String msg, int errStatusCode) {
        // only these error codes keep their message
        if (errStatusCode == -3 || errStatusCode == -1) {
            // Codes other than -3 and -1 leave trackInfoError unchanged, so it can still hold an
            // earlier message.
            this.activity.trackInfoError = msg;
        }
    }
}
