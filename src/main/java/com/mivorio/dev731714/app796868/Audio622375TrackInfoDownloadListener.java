/*
 * Binds an Audio622375 owner to one item. Updated track info is passed with that item to
 * owner.showTrackInfo, and a failed download may store its HTML in owner.lastBadHtml, depending on
 * the status.
 */
package com.mivorio.dev731714.app796868;

final class Audio622375TrackInfoDownloadListener implements TrackInfoListener {

    Audio622375TrackInfoDownloadListener(final Audio622375 audio, final AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoUpdated(StreamMetadata trackinfo) {
        owner.showTrackInfo(item, trackinfo);
    }

    public final void onDownloadFailed(String html, int status) {
        // Only statuses -3 and -1 keep the HTML in lastBadHtml. Other error codes are
        // ignored.
        if (status == -3 || status == -1) {
            owner.lastBadHtml = html;
        }
    }

    private final AudioItem item;
    final Audio622375 owner;
}
