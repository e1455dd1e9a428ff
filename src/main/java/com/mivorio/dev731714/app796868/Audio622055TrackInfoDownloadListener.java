/*
 * Sends track info for the captured item to Audio622055.showTrackInfo. When a download fails with
 * code -3 or -1, the message is kept in lastBadHtml, and other codes change nothing.
 */
package com.mivorio.dev731714.app796868;

final class Audio622055TrackInfoDownloadListener implements TrackInfoListener {
    final Audio622055 audio;

    final AudioItem item;

    Audio622055TrackInfoDownloadListener(Audio622055 audio, AudioItem item) {
        this.audio=audio;
        this.item=item;
    }

    @Override
    public final void onTrackInfoUpdated(StreamMetadata result) {
        this.audio.showTrackInfo(this.item, result);
    }

    public final void onDownloadFailed(String message, int errCode) {
        if (errCode == -3 || errCode == -1) {
            this.audio.lastBadHtml = message;
        }
    }
}
