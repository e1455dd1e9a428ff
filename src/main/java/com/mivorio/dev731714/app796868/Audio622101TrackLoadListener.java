/*
 * Listener bound to one activity and one AudioItem. Metadata updates go to showTrackInfo together
 * with that item, and failed downloads only record their html for codes -3 and -1.
 */
package com.mivorio.dev731714.app796868;

final class Audio622101TrackLoadListener implements TrackInfoListener {
    final Audio622101 outer;
    final AudioItem item;

    Audio622101TrackLoadListener(Audio622101 activity, final AudioItem item) {
        super();
        this.outer = activity;
        this.item = item;
    }

    public final void onDownloadFailed(final String html, final int code) {
        // Only codes -3 and -1 keep the html, in lastBadHtml. Every other code is ignored.
        switch (code) {
            case -3:
            case -1: {
                this.outer.lastBadHtml = html;
                break;
            }
        }
    }

    @Override
    public final void onTrackInfoUpdated(final StreamMetadata trackInfo) {
        // The item captured at construction goes with the metadata, so the result is shown for the
        // entry that started the request.
        this.outer.showTrackInfo(this.item, trackInfo);
    }
}
