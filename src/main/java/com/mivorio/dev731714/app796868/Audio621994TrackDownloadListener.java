/*
 * Passes track-info updates for one AudioItem to its Audio621994 owner, and on a failed download
 * keeps the returned HTML on the owner for error kinds -3 and -1 only.
 */
package com.mivorio.dev731714.app796868;

final class Audio621994TrackDownloadListener
implements TrackInfoListener {
    final Audio621994 owner;
    final AudioItem item;

    Audio621994TrackDownloadListener(Audio621994 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoUpdated(StreamMetadata trackInfo) {
        owner.showTrackInfo(item, trackInfo);
    }

    public final void onDownloadFailed(String badHtml, int errorKind) {
        // Any other error kind is ignored and leaves lastBadHtml unchanged.
        switch (errorKind) {
            case -3: 
            case -1: {
                owner.lastBadHtml = badHtml;
            }
        }
    }
}
