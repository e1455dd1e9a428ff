/*
 * Passes track-info updates for one item on to its owner screen and keeps the HTML on the owner
 * for failure codes -3 and -1; it ignores every other code.
 */
package com.mivorio.dev731714.app796868;

final class Audio622393TrackDownloadListener implements TrackInfoListener {
    final Audio622393 owner;
    final AudioItem item;

    Audio622393TrackDownloadListener(Audio622393 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onTrackInfoUpdated(StreamMetadata trackInfo) {
        owner.showTrackInfo(item, trackInfo);
    }

    public void onDownloadFailed(String html, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            owner.lastBadHtml = html;
        }
    }
}
