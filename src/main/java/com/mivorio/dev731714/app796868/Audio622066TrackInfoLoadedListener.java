/*
 * Turns a TrackInfo result into dialog 2. It removes dialog 3, calls clearTrackInfo, fills the six
 * track fields from the item and the result, calls updateTrackViews and sets showingTrackInfo.
 */
package com.mivorio.dev731714.app796868;

final class Audio622066TrackInfoLoadedListener implements TrackInfoListener {
    final Audio622066 audio;
    final AudioItem item;

    Audio622066TrackInfoLoadedListener(Audio622066 audio622066, AudioItem audioItem) {
        this.audio = audio622066;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfo();
        this.audio.trackTitle = this.item.title;
        // A null info gives an empty artist, album and year.
        if (info != null) {
            this.audio.trackArtist = info.artist;
            this.audio.trackAlbum = info.album;
            this.audio.trackYear = info.year;
        } else {
            this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
            this.audio.trackYear = "";
        }
        this.audio.trackShoutcast = "";
        this.audio.trackDescription = this.item.description;
        this.audio.updateTrackViews();
        this.audio.showingTrackInfo = true;
        // resetPlaybackViews comes after the fields are set here, but before them in the fallback
        // runnable.
        this.audio.resetPlaybackViews();
        this.audio.showDialog(2);
    }
}
