/*
 * Listener tied to one owner and item. Updated metadata goes with that item to showTrackInfo, and
 * a failed download keeps its HTML on the owner only for error codes -3 and -1.
 */
package com.mivorio.dev731714.app796868;

final class Audio622124TrackLoadCallback implements TrackInfoListener {
    Audio622124TrackLoadCallback(Audio622124 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoUpdated(final StreamMetadata track) {
        owner.showTrackInfo(item, track);
    }

    public final void onDownloadFailed(final String html, final int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            owner.lastBadHtml = html;
        }
    }

    private final Audio622124 owner;
    private final AudioItem item;
}
