package com.mivorio.dev731714.app796868;

final class TrackDownloadListener implements TrackInfoListener {
    final Audio621940 activity;
    final AudioItem item;

    TrackDownloadListener(Audio621940 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoUpdated(StreamMetadata trackinfo2) {
        activity.showTrackInfo(item, trackinfo2);
    }

    public final void onDownloadFailed(String s, int i) {
        // Only these two error codes keep the text as lastBadHtml. All other codes are ignored.
        if (i == -3 || i == -1) {
            activity.lastBadHtml = s;
        }
    }
}
