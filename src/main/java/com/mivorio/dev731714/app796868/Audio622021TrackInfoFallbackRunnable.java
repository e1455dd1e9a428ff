/*
 * Shows dialog 2 with only the item's title and description. currentTask and gettingTrackInfo are
 * cleared, artist, album, year and shoutcast are set to empty strings, and trackInfoScrollY is
 * reset to 0.
 */
package com.mivorio.dev731714.app796868;

final class Audio622021TrackInfoFallbackRunnable implements Runnable {
    final Audio622021 audio;
    final AudioItem item;
    
    Audio622021TrackInfoFallbackRunnable(final Audio622021 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.currentTask = null;
        // gettingTrackInfo is cleared here before the fields, but last of all in the loaded
        // listener.
        this.audio.gettingTrackInfo = null;
        this.audio.trackInfoTitle = this.item.title;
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
