/*
 * Opens dialog 2 for an item with no fetched tags, using its title and description and blanking
 * artist, album, year and Shoutcast fields.
 */
package com.mivorio.dev731714.app796868;

final class Audio621984TrackInfoFallbackRunnable implements Runnable {
    final Audio621984 audio;
    final AudioItem item;

    Audio621984TrackInfoFallbackRunnable(Audio621984 p1, AudioItem p2) {
        this.audio = p1;
        this.item = p2;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.restoreOrientation();
        // Orientation is locked again right after it is restored and before the fields are set;
        // the loaded listener locks only after showingTrackInfo is set.
        audio.lockOrientation();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.prepareTrackInfoDialog();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
