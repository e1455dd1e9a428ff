/*
 * Listener that fills the Audio622035 track fields for a captured item from the received metadata
 * and opens dialog 2. Dialog 3 is removed and infoTask cleared first. Title and description always
 * come from the item.
 */
package com.mivorio.dev731714.app796868;

final class Audio622035TrackInfoLoadedListener implements TrackInfoListener {
    final Audio622035 audio;
    final AudioItem item;
    
    Audio622035TrackInfoLoadedListener(Audio622035 audio, AudioItem item) {
        this.audio=audio;
        this.item=item;
    }

    @Override
    public final void onTrackInfoUpdated(StreamMetadata trackInfo) {
        this.audio.removeDialog(3);
        this.audio.infoTask = null;
        this.audio.trackTitle = this.item.title;
        // A null result still opens dialog 2, with artist, album and year set to empty strings
        // rather than keeping earlier values.
        if (trackInfo != null) {
            this.audio.trackArtist = trackInfo.artist;
            this.audio.trackAlbum = trackInfo.album;
            this.audio.trackYear = trackInfo.year;
        } else {
            this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
            this.audio.trackYear = "";
        }
        this.audio.trackShoutcast = "";
        this.audio.trackDescription = this.item.description;
        // All track fields are assigned before the scroll position is reset.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.pendingItem = null;
        this.audio.showDialog(2);
    }
}
