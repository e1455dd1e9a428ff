/*
 * Bridges a TrackLoader download to Audio622012, passing a TrackInfo2 result with the stored item
 * to handleTrackInfo.
 */
package com.mivorio.dev731714.app796868;

final class Audio622012TrackInfoDownloadListener implements TrackLoader.DownloadListener {
    final Audio622012 owner;
    final AudioItem item;

    Audio622012TrackInfoDownloadListener(Audio622012 audio622012, AudioItem audioItem) {
        this.owner = audio622012;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo2) {
        Audio622012.handleTrackInfo(this.owner, this.item, trackInfo2);
    }

    @Override
    public final void onError(String errorMessage, int status) {
        // Only status -3 or -1 overwrites statusMessage; any other status leaves the previous
        // message in place.
        if ((status == -3) || (status == -1)) {
            owner.statusMessage = errorMessage;
        }
    }
}
