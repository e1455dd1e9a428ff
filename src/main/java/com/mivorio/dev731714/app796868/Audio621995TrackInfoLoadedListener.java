/*
 * Applies a loaded TrackInfo to the Audio621995 info fields and opens dialog 2 in place of dialog
 * 3. access$5300 runs before the fields are set, access$5100 runs after them, and access$5500 runs
 * once infoDialogPending is set.
 */
package com.mivorio.dev731714.app796868;

final class Audio621995TrackInfoLoadedListener implements TrackInfoListener {
    final Audio621995 outer;
    final AudioItem item;

    Audio621995TrackInfoLoadedListener(Audio621995 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        outer.removeDialog(3);
        Audio621995.access$5300(outer);
        outer.infoTitle = item.title;
        // A null trackInfo blanks artist, album and genre, while title and location still come
        // from the item.
        if(trackInfo != null) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoGenre = trackInfo.genre;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoDetails = "";
        outer.infoLocation = item.location;
        Audio621995.access$5100(outer);
        outer.infoDialogPending = true;
        Audio621995.access$5500(outer);
        outer.showDialog(2);
    }
}
