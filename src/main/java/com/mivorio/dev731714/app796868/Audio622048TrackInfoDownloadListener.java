/*
 * Passes track-info updates from a download to its Audio622048 owner's showTrackInfo for the given
 * item. When a download fails with result code -3 or -1, it keeps the HTML in owner.lastBadHtml;
 * other codes leave it unchanged.
 */
package com.mivorio.dev731714.app796868;

final class Audio622048TrackInfoDownloadListener implements TrackInfoListener {
    final Audio622048 owner;
    final AudioItem item;
    Audio622048TrackInfoDownloadListener(Audio622048 owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoUpdated(StreamMetadata trackInfo) {
        owner.showTrackInfo(item, trackInfo);
    }

    public final void onDownloadFailed(String html, int result) {
        if ((result == -3) || (result == -1)) {
            owner.lastBadHtml = html;
        }
    }
}
