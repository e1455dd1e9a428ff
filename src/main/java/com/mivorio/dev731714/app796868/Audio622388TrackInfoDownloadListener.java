/*
 * Binds an Audio622388 owner to one item. Updated info is forwarded with that item to
 * owner.showTrackInfo, and a failure with code -3 or -1 stores its message in owner.lastBadHtml.
 */
package com.mivorio.dev731714.app796868;

final class Audio622388TrackInfoDownloadListener implements TrackInfoListener {

    Audio622388TrackInfoDownloadListener(Audio622388 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoUpdated(StreamMetadata trackInfo) {
        this.owner.showTrackInfo(this.item, trackInfo);
    }

    public final void onDownloadFailed(java.lang.String message, int code) {
        if ((code == -3) || (code == -1)) {
            this.owner.lastBadHtml = message;
        }
    }

    final Audio622388 owner;
    final AudioItem item;
}
