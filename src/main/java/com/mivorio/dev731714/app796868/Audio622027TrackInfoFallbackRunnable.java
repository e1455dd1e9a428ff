package com.mivorio.dev731714.app796868;

final class Audio622027TrackInfoFallbackRunnable implements Runnable {
    final Audio622027 audio;
    final AudioItem item;

    Audio622027TrackInfoFallbackRunnable(Audio622027 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * This is the fallback with no track data, so only the title and description are filled.
     * Unlike the listener version, the pending item is cleared before the fields are set.
     */
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.infoTask = null;
        this.audio.pendingItem = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.trackInfoShowing = true;
        this.audio.showDialog(2);
    }
}
