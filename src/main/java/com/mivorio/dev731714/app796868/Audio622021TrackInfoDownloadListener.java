/*
 * Hands each StreamMetadata update with the stored item to Audio622021.showTrackInfo, and stores
 * the html of a failed download in lastBadHtml.
 */
package com.mivorio.dev731714.app796868;

final class Audio622021TrackInfoDownloadListener implements TrackInfoListener {
    final Audio622021 audio;
    final AudioItem item;
    
    Audio622021TrackInfoDownloadListener(final Audio622021 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    public final void onDownloadFailed(final String html, final int code) {
        // Only codes -3 and -1 are kept, and any other code leaves lastBadHtml as it is.
        if (code == -3 || code == -1) {
            this.audio.lastBadHtml = html;
        }
    }
    
    @Override
    public final void onTrackInfoUpdated(final StreamMetadata trackInfo) {
        this.audio.showTrackInfo(this.item, trackInfo);
    }
}
