/*
 * Bridges a track-info download to the Audio622033 screen: successful metadata goes with the
 * captured item to showTrackInfo, and the text of a failed download is kept in lastHtml, replacing
 * any earlier value.
 */
package com.mivorio.dev731714.app796868;

final class Audio622033TrackInfoDownloadListener implements TrackInfoListener {
    final Audio622033 audio;
    final AudioItem item;

    Audio622033TrackInfoDownloadListener(Audio622033 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoUpdated(StreamMetadata trackInfo) {
        audio.showTrackInfo(item, trackInfo);
    }

    public final void onDownloadFailed(String badHtml, int reason) {
        // only these error codes keep the returned text
        if (reason == -3 || reason == -1) {
            audio.lastHtml = badHtml;
        }
    }
}
