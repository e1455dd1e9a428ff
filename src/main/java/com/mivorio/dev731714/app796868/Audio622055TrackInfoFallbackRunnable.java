/*
 * Shows dialog 2 for an item with no fetched metadata. Dialog 3 is removed, metadataTask and
 * pendingTrackItem are cleared first, and only the item's title and description are filled in.
 */
package com.mivorio.dev731714.app796868;

final class Audio622055TrackInfoFallbackRunnable implements Runnable {
    final Audio622055 audio;
    final AudioItem item;

    Audio622055TrackInfoFallbackRunnable(Audio622055 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.metadataTask = null;
        this.audio.pendingTrackItem = null;
        this.audio.trackInfoTitle = this.item.title;
        // Artist, album, year and shoutcast are blanked, and the scroll offset is reset to 0.
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
