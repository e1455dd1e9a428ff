/*
 * Implements TrackLoader.DownloadListener for one AudioItem. Loaded TrackData is passed with the
 * item to Audio622050.access$3300, and an error with code -3 or -1 stores its text in lastBadHtml.
 */
package com.mivorio.dev731714.app796868;

final class Audio622050TrackInfoDownloadListener implements TrackLoader.DownloadListener {

    final Audio622050 audio622050;
    final AudioItem item;

    Audio622050TrackInfoDownloadListener(Audio622050 audio622050, AudioItem audioitem) {
        this.audio622050 = audio622050;
        this.item = audioitem;
    }

    @Override
    public final void onTrackLoaded(TrackData trackData) {
        Audio622050.access$3300(audio622050, item, trackData);
    }

    @Override
    public final void onError(String s, int i) {
        if(i == -3 || i == -1)
            audio622050.lastBadHtml = s;
    }
}
