/*
 * Applies a StreamMetadata update to Audio622021. After removing dialog 3 and clearing
 * currentTask, it copies the title and description from the item and the artist, album and year
 * from the update. It then resets trackInfoScrollY, clears gettingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class Audio622021TrackInfoLoadedListener implements TrackInfoListener {
    final Audio622021 audio;
    final AudioItem item;
    
    Audio622021TrackInfoLoadedListener(final Audio622021 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfoUpdated(final StreamMetadata trackInfo) {
        this.audio.removeDialog(3);
        this.audio.currentTask = null;
        this.audio.trackInfoTitle = this.item.title;
        // A null update gives empty artist, album and year, and shoutcast is emptied in both
        // cases.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.gettingTrackInfo = null;
        this.audio.showDialog(2);
    }
}
