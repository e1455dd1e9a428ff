/*
 * Passes a downloaded result for one item to Audio623394.access$3300. On status -3 or -1 it stores
 * the given url string in lastBadHtml; any other status is ignored.
 */
package com.mivorio.dev731714.app796868;

final class Audio623394TrackInfoDownloadListener implements TrackInfoDownloader.DownloadListener {
    final Audio623394 audio;
    final AudioItem item;

    Audio623394TrackInfoDownloadListener(Audio623394 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadedTrackInfo trackInfo) {
        Audio623394.access$3300(this.audio, item, trackInfo);
    }

    @Override
    public final void onStatus(String url, int status) {
        if (status == -3 || status == -1) {
            this.audio.lastBadHtml = url;
        }
    }
}
