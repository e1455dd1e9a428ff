/*
 * Shows dialog 2 for one item without loaded track info. It removes dialog 3, calls
 * clearTrackInfoDialog and prepareTrackInfoDialog, and fills the track fields from the item with
 * artist, album, year and details empty. It then calls refreshTrackInfoText and sets
 * trackInfoReady.
 */
package com.mivorio.dev731714.app796868;

final class Audio623397TrackInfoFallbackRunnable implements Runnable {
    final Audio623397 audio;
    final AudioItem item;

    Audio623397TrackInfoFallbackRunnable(Audio623397 audio623397, AudioItem audioItem) {
        this.audio = audio623397;
        item = audioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfoDialog();
        audio.prepareTrackInfoDialog();
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackDetails = "";
        audio.trackDescription = item.description;
        audio.refreshTrackInfoText();
        audio.trackInfoReady = true;
        audio.showDialog(2);
    }
}
