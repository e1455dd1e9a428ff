/*
 * Forwards each StreamMetadata update to audio.showTrackInfo for the item given at construction.
 * On a failed download it may record the url in lastBadUrl.
 */
package com.mivorio.dev731714.app796868;

final class Audio622080TrackInfoDownloadListener implements TrackInfoListener {
    final AudioItem item;
    final Audio622080 audio;

    Audio622080TrackInfoDownloadListener(Audio622080 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoUpdated(StreamMetadata trackInfo) {
        this.audio.showTrackInfo(this.item, trackInfo);
    }

    public final void onDownloadFailed(String url, int errorCode) {
        // Only these error codes mark the URL as bad
        if (errorCode == -3 || errorCode == -1) {
            // Any other code leaves lastBadUrl as it was.
            this.audio.lastBadUrl = url;
        }
    }
}
