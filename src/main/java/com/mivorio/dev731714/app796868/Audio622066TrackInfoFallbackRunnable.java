/*
 * Shows dialog 2 for the item without fetched metadata. After removing dialog 3 it calls
 * clearTrackInfo and resetPlaybackViews, takes the title and description from the item, blanks
 * artist, album, year and shoutcast, calls updateTrackViews and sets showingTrackInfo.
 */
package com.mivorio.dev731714.app796868;

final class Audio622066TrackInfoFallbackRunnable implements Runnable {
    final Audio622066 audio;
    final AudioItem item;

    Audio622066TrackInfoFallbackRunnable(Audio622066 audio622066, AudioItem audioItem) {
        this.audio = audio622066;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfo();
        this.audio.resetPlaybackViews();
        this.audio.trackTitle = this.item.title;
        this.audio.trackArtist = "";
        this.audio.trackAlbum = "";
        this.audio.trackYear = "";
        this.audio.trackShoutcast = "";
        this.audio.trackDescription = this.item.description;
        this.audio.updateTrackViews();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
