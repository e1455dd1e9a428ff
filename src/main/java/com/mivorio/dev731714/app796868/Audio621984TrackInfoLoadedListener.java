/*
 * Applies a loaded TrackInfo to the Audio621984 fields and opens dialog 2 in place of dialog 3.
 * Orientation is restored before the fields change and is locked again just before the dialog
 * shows.
 */
package com.mivorio.dev731714.app796868;

final class Audio621984TrackInfoLoadedListener implements TrackInfoListener {
    final Audio621984 audio;
    final AudioItem item;
    
    Audio621984TrackInfoLoadedListener(Audio621984 p1, AudioItem p2) {
        this.audio = p1;
        this.item = p2;
    }
    
    @Override
    public final void onTrackInfoLoaded(TrackInfo pTracks) {
        audio.removeDialog(3);
        audio.restoreOrientation();
        audio.trackInfoTitle = item.title;
        // With a null TrackInfo, artist, album and year become empty strings, so earlier values do
        // not carry over.
        if (pTracks != null) {
            audio.trackInfoArtist = pTracks.artist;
            audio.trackInfoAlbum = pTracks.album;
            audio.trackInfoYear = pTracks.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.prepareTrackInfoDialog();
        audio.showingTrackInfo = true;
        audio.lockOrientation();
        audio.showDialog(2);
    }
}
