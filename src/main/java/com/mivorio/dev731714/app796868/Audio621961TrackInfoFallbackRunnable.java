/*
 * Shows Audio621961's track info without lookup data: dialog 3 is swapped for dialog 2, and
 * metadataTask and gettingTrackInfoItem are nulled before any field is written, while the loaded
 * listener clears the item last.
 */
package com.mivorio.dev731714.app796868;

final class Audio621961TrackInfoFallbackRunnable implements Runnable {
    final Audio621961 audio;
    final AudioItem item;

    Audio621961TrackInfoFallbackRunnable(Audio621961 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Shows dialog 2 with only the item's title and description, clearing fields an earlier lookup
     * may have filled.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.metadataTask = null;
        audio.gettingTrackInfoItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The scroll offset starts at 0 for the new content.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
