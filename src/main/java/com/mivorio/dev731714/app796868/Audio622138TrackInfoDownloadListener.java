/*
 * Passes track-info results for one AudioItem to an Audio622138: updates go to showTrackInfo, and
 * failures with status -3 or -1 store the returned HTML in the owner's lastBadHtml.
 */
package com.mivorio.dev731714.app796868;

final class Audio622138TrackInfoDownloadListener implements TrackInfoListener {
    final Audio622138 owner;
    final AudioItem item;

    Audio622138TrackInfoDownloadListener(Audio622138 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    public void onDownloadFailed(String badHtml, int errorStatus) {
        // Any other error status is ignored.
        if (errorStatus == -3 || errorStatus == -1) {
            owner.lastBadHtml = badHtml;
        }
    }

    @Override
    public void onTrackInfoUpdated(StreamMetadata trackInfo) {
        owner.showTrackInfo(item, trackInfo);
    }
}
