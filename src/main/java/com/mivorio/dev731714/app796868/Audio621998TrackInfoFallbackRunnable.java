package com.mivorio.dev731714.app796868;

final class Audio621998TrackInfoFallbackRunnable implements Runnable {
    final Audio621998 audio;
    final AudioItem item;

    Audio621998TrackInfoFallbackRunnable(Audio621998 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    /**
     * All info fields except title and description are cleared before the dialog is shown, so nothing
     * from an earlier track remains in the shown dialog.
     */
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.infoTask = null;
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
