/*
 * Connects one item's track info lookup to its activity: results go to showTrackInfoAt with that
 * item, and some failures record the URL in lastBadUrl.
 */
package com.mivorio.dev731714.app796868;

final class Audio622421TrackInfoDownloadListener implements TrackInfoListener {
    
    final Audio622421 activity;
    private final AudioItem item;

    Audio622421TrackInfoDownloadListener(Audio622421 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoUpdated(StreamMetadata info) {
        this.activity.showTrackInfoAt(this.item, info);
    }

    public final void onDownloadFailed(String url, int errorCode) {
        // The URL is recorded only for error codes -3 and -1; other failures are ignored.
        if (errorCode == -3 || errorCode == -1) {
            // A later qualifying failure overwrites the earlier URL.
            activity.lastBadUrl = url;
        }
    }
}
