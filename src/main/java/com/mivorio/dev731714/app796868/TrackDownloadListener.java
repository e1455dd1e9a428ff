/*
 * Passes metadata updates for one audio item to the activity's showTrackInfo, and records the
 * returned HTML on the activity only for failure codes -3 and -1.
 */
package com.mivorio.dev731714.app796868;

final class TrackDownloadListener implements TrackInfoListener {
    final Audio621940 activity;
    final AudioItem item;

    TrackDownloadListener(Audio621940 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoUpdated(StreamMetadata trackInfo) {
        activity.showTrackInfo(item, trackInfo);
    }

    public final void onDownloadFailed(String html, int code) {
        // Other failure codes leave lastBadHtml unchanged.
        if (code == -3 || code == -1) {
            activity.lastBadHtml = html;
        }
    }
}
