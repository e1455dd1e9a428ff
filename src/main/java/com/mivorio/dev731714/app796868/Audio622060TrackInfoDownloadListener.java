/*
 * Forwards track-info updates for one captured audio item to the owner's showTrackInfo; some
 * download failures instead record the returned text on the owner.
 */
package com.mivorio.dev731714.app796868;

final class Audio622060TrackInfoDownloadListener implements TrackInfoListener {

    final AudioItem item;
    final Audio622060 owner;

    Audio622060TrackInfoDownloadListener(Audio622060 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoUpdated(StreamMetadata trackInfo) {
        // Uses the item fixed at construction.
        owner.showTrackInfo(item, trackInfo);
    }

    public final void onDownloadFailed(String html, int code) {
        // Only codes -3 and -1 keep the text. Other results are ignored.
        if (code == -3 || code == -1) {
            owner.lastBadHtml = html;
        }
    }
}
