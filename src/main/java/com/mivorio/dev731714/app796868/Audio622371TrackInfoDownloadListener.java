/*
 * Hands downloaded track info for the item given at creation to the owner's showTrackInfo. For two
 * error statuses it keeps the failing HTML in lastHtml.
 */
package com.mivorio.dev731714.app796868;

final class Audio622371TrackInfoDownloadListener implements TrackInfoListener {
    final Audio622371 audio;
    final AudioItem item;
    
    Audio622371TrackInfoDownloadListener(Audio622371 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfoUpdated(StreamMetadata track) {
        // A null track is passed on as it is.
        this.audio.showTrackInfo(this.item, track);
    }
    
    public final void onDownloadFailed(String html, int status) {
        // html is kept only for status -3 or -1. Other values leave lastHtml unchanged.
        if(status == -3 || status == -1) {
            this.audio.lastHtml = html;
        }
    }
}
