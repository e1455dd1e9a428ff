/*
 * When track info arrives for its item, removes dialog 3 on the owner and clears trackInfoTask. It
 * fills the track fields from the item and the result, resets trackInfoScrollY and sets
 * showingTrackInfo. It then clears pendingItem and shows dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class Audio622371TrackInfoLoadedListener implements TrackInfoListener {
    final Audio622371 audio;
    final AudioItem item;
    
    Audio622371TrackInfoLoadedListener(Audio622371 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfoUpdated(StreamMetadata info) {
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.trackTitle = this.item.title;
        // A null result clears artist, album and year, so values from the previous track do not
        // carry over.
        if(info != null) {
            this.audio.trackArtist = info.artist;
            this.audio.trackAlbum = info.album;
            this.audio.trackYear = info.year;
        }
        else {
            this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
            this.audio.trackYear = "";
        }
        // The shoutcast field is blanked whether or not info came back; only title and description
        // are taken from the item.
        this.audio.trackShoutcast = "";
        this.audio.trackDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.pendingItem = null;
        this.audio.showDialog(2);
    }
}
