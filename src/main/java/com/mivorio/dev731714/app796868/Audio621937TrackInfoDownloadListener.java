/*
 * Carries one AudioItem through a TrackLoader download for Audio621937. A loaded item goes to
 * access$3300 with that item, and status codes -3 and -1 store the text in lastHtml.
 */
package com.mivorio.dev731714.app796868;

final class Audio621937TrackInfoDownloadListener
implements TrackLoader.DownloadListener {
    final Audio621937 audio;
    final AudioItem item;

    Audio621937TrackInfoDownloadListener(Audio621937 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onItemLoaded(TrackInfo2 trackInfo2) {
        Audio621937.access$3300(this.audio, this.item, trackInfo2);
    }

    @Override
    public final void onStatusChanged(String html, int statusCode) {
        if (statusCode == -3 || statusCode == -1) {
            this.audio.lastHtml = html;
        }
    }
}
