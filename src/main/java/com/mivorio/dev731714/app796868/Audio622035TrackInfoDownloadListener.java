package com.mivorio.dev731714.app796868;

/**
 * Forwards track info for the item captured at construction to showTrackInfo on the owning
 * screen.
 */
final class Audio622035TrackInfoDownloadListener implements TrackInfoListener {
    final Audio622035 audio;
    final AudioItem item;
    
    Audio622035TrackInfoDownloadListener(Audio622035 audio, AudioItem item) {
        this.audio=audio;
        this.item=item;
    }

    @Override
    public final void onTrackInfoUpdated(StreamMetadata info) {
        this.audio.showTrackInfo(this.item, info);
    }

    public final void onDownloadFailed(String html, int status) {
        // keep the response for the failure statuses -1 and -3
        if (status == -3 || status == -1) {
            this.audio.lastBadHtml = html;
        }

    }
}
