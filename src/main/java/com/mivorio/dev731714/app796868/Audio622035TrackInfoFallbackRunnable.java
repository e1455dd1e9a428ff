/*
 * Opens dialog 2 on Audio622035 without track info, taking title and description from the item and
 * blanking the other text fields.
 */
package com.mivorio.dev731714.app796868;

final class Audio622035TrackInfoFallbackRunnable implements Runnable {
    final Audio622035 audio;
    final AudioItem item;
    
    Audio622035TrackInfoFallbackRunnable(Audio622035 audio, AudioItem item) {
        this.audio=audio;
        this.item=item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.infoTask = null;
        // pendingItem is cleared before the fields are set, while the loaded listener clears it
        // only after showingTrackInfo is set.
        this.audio.pendingItem = null;
        this.audio.trackTitle = this.item.title;
        this.audio.trackArtist = "";
        this.audio.trackAlbum = "";
        this.audio.trackYear = "";
        this.audio.trackShoutcast = "";
        this.audio.trackDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
