package com.mivorio.dev731714.app796868;

final class Audio623399TrackInfoFallbackRunnable implements Runnable {


    Audio623399TrackInfoFallbackRunnable(Audio623399 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same end state as a null TrackInfo in Audio623399TrackInfoLoadedListener: title and description come from
        // the item, the other fields are blank, then dialog 2 opens.
        audio.removeDialog(3);
        audio.currentTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio623399 audio;
    final AudioItem item;
}
