package com.mivorio.dev731714.app796868;

final class Audio622027$17 implements TrackInfoListener {
    final Audio622027 audio;
    final AudioItem item;

    Audio622027$17(Audio622027 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Closes dialog 3 before opening dialog 2. Fields are reset first, and a null trackInfo leaves
     * artist, album and year blank rather than keeping earlier values.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        Audio622027.resetTrackInfo(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio622027.updateTrackInfoViews(this.audio);
        // Set before prepareTrackInfoDisplay runs.
        this.audio.trackInfoShowing = true;
        Audio622027.prepareTrackInfoDisplay(this.audio);
        this.audio.showDialog(2);
    }
}
