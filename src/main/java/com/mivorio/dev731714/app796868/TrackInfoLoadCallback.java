/*
 * Listener that passes received metadata and its item to owner.showTrackInfo. On a failed
 * download, it keeps the reported text in owner.lastBadHtml for certain codes.
 */
package com.mivorio.dev731714.app796868;

final class TrackInfoLoadCallback implements TrackInfoListener {
    final Audio622044 owner;
    final AudioItem item;

    TrackInfoLoadCallback(Audio622044 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoUpdated(StreamMetadata trackInfo) {
        owner.showTrackInfo(item, trackInfo);
    }

    public final void onDownloadFailed(String result, int code) {
        // Keep the text reported with result codes -3 and -1.
        if (code == -3 || code == -1) {
            owner.lastBadHtml = result;
        }
    }
}
