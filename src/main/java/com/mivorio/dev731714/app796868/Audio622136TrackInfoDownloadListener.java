/*
 * Binds an Audio622136 owner to one item. Downloaded track info goes to audio.showTrackInfo
 * together with that item, and some download errors store their address string in
 * audio.lastFailedUrl.
 */
package com.mivorio.dev731714.app796868;

final class Audio622136TrackInfoDownloadListener implements TrackInfoDownloader.DownloadListener {
    final Audio622136 audio;
    final AudioItem item;

    Audio622136TrackInfoDownloadListener(Audio622136 audio, AudioItem audioitem) {
        super();
        this.audio = audio;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfoDownloaded(DownloadedTrackInfo trackInfo) {
        audio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onDownloadError(String s, int i) {
        // Only these two error codes record the failing address
        if(i == -3 || i == -1)
            audio.lastFailedUrl = s;
    }
}
