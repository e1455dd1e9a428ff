package com.mivorio.dev731714.app796868;

// pop up showing the track info without artist, album and year
final class Audio623428TrackInfoFallbackRunnable implements Runnable {
    final Audio623428 outer;
    final AudioItem item;

    Audio623428TrackInfoFallbackRunnable(Audio623428 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same as Audio623428TrackInfoLoadedListener with no track info: only the title and description come from the
        // item.
        outer.removeDialog(3);
        outer.infoTask = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.trackInfoShowing = true;
        outer.showDialog(2);
    }
}
