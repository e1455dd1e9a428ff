/*
 * Sends each StreamMetadata update with the stored item to Audio622027.showTrackInfoPost, and
 * keeps the html of a failed download in lastBadHtml.
 */
package com.mivorio.dev731714.app796868;

final class Audio622027TrackInfoDownloadListener implements TrackInfoListener {
    final Audio622027 audio;
    final AudioItem item;

    Audio622027TrackInfoDownloadListener(Audio622027 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoUpdated(StreamMetadata trackInfo) {
        audio.showTrackInfoPost(this.item, trackInfo);
    }

    public final void onDownloadFailed(String html, int code) {
        // Any other code leaves lastBadHtml unchanged.
        if (code == -3 || code == -1) {
            this.audio.lastBadHtml = html;
        }
    }
}
