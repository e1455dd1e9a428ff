/*
 * Shows dialog 2 for an Audio621995 item with only its title and location. After closing dialog 3
 * and running access$5300 and access$5500, it blanks artist, album, genre and details, runs
 * access$5100 and sets infoDialogPending.
 */
package com.mivorio.dev731714.app796868;

final class Audio621995TrackInfoFallbackRunnable implements Runnable {
    final Audio621995 outer;
    final AudioItem item;

    Audio621995TrackInfoFallbackRunnable(Audio621995 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio621995.access$5300(outer);
        Audio621995.access$5500(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoDetails = "";
        outer.infoLocation = item.location;
        Audio621995.access$5100(outer);
        outer.infoDialogPending = true;
        outer.showDialog(2);
    }
}
