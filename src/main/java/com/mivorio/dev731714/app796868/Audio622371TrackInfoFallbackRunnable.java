package com.mivorio.dev731714.app796868;

final class Audio622371TrackInfoFallbackRunnable implements Runnable {
    final Audio622371 audio;
    final AudioItem item;
    
    Audio622371TrackInfoFallbackRunnable(Audio622371 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.pendingItem = null;
        // This fills the same fields as a null track info result, with only title and description taken
        // from the item.
        this.audio.trackTitle = this.item.title;
        this.audio.trackArtist = "";
        this.audio.trackAlbum = "";
        this.audio.trackYear = "";
        this.audio.trackShoutcast = "";
        this.audio.trackDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        // Set before showDialog(2) so the dialog reads complete fields.
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
