/*
 * Forwards track info updates for one AudioItem to its owner's showTrackInfo. On a failed download
 * it keeps the returned html in the owner's lastHtml, but only for codes -3 and -1; other codes
 * are ignored.
 */
package com.mivorio.dev731714.app796868;

final class Audio621944TrackDownloadListener implements TrackInfoListener {
    final Audio621944 owner;
    final AudioItem item;

    Audio621944TrackDownloadListener(Audio621944 audio621944, AudioItem audioItem) {
        this.owner = audio621944;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoUpdated(StreamMetadata trackInfo) {
        this.owner.showTrackInfo(this.item, trackInfo);
    }

    public final void onDownloadFailed(String html, int code) {
        if (code == -3 || code == -1) {
            this.owner.lastHtml = html;
        }
    }
}
