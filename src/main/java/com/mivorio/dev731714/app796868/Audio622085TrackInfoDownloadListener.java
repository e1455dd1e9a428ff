/*
 * Carries one AudioItem's track-info download back to Audio622085, passing the result with the
 * item to access$3300 and keeping the text of selected errors.
 */
package com.mivorio.dev731714.app796868;

final class Audio622085TrackInfoDownloadListener implements TrackInfoDownloader.DownloadListener {
    final Audio622085 audio;
    final AudioItem item;
    
    Audio622085TrackInfoDownloadListener(final Audio622085 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onDownloaded(final TrackInfo2 trackInfo2) {
        Audio622085.access$3300(this.audio, this.item, trackInfo2);
    }
    
    @Override
    public final void onError(final String s, final int n) {
        // For any code other than -3 or -1, lastBadUrl keeps its earlier value.
        if (n == -3 || n == -1) {
            this.audio.lastBadUrl = s;
        }
    }
}
