/*
 * Forwards each StreamMetadata update to audio.showTrackInfo with the stored item. On a failed
 * download with code -3 or -1 it keeps the url in lastBadUrl; other codes are ignored.
 */
package com.mivorio.dev731714.app796868;

final class Audio622072TrackInfoDownloadListener implements TrackInfoListener {

    final Audio622072 audio;
    final AudioItem item;

    Audio622072TrackInfoDownloadListener( final Audio622072 audio, AudioItem item ) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoUpdated(StreamMetadata trackInfo) {
        audio.showTrackInfo(item, trackInfo);
    }

    public final void onDownloadFailed(String url, int code) {
        if (code == -3 || code == -1) {
            audio.lastBadUrl = url;
        }
    }

}
