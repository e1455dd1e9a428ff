/*
 * Opens dialog 2 using only the item's title and description. It removes dialog 3, clears loadTask
 * and pendingTrackInfoItem, blanks the other track fields and sets trackInfoScrollY to 0.
 */
package com.mivorio.dev731714.app796868;

final class Audio622072TrackInfoFallbackRunnable implements Runnable {

    final Audio622072 audio;
    final AudioItem item;

    Audio622072TrackInfoFallbackRunnable( final Audio622072 audio, AudioItem item ) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.loadTask = null;
        audio.pendingTrackInfoItem = null;
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

}
