/*
 * Adapts TrackInfoDownloader.DownloadListener to Audio622066. A TrackInfo2 goes to showTrackInfo
 * with the stored item; a failure coded -3 or -1 keeps its text in lastBadPage, and other codes
 * are ignored.
 */
package com.mivorio.dev731714.app796868;

final class Audio622066TrackInfoDownloadListener implements TrackInfoDownloader.DownloadListener {
    final Audio622066 audio;
    final AudioItem item;

    Audio622066TrackInfoDownloadListener(Audio622066 audio622066, AudioItem audioItem) {
        this.audio = audio622066;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 ti) {
        this.audio.showTrackInfo(this.item, ti);
    }

    @Override
    public final void onFailure(String html, int errCode) {
        if (errCode == -3 || errCode == -1) {
            this.audio.lastBadPage = html;
        }
    }
}
