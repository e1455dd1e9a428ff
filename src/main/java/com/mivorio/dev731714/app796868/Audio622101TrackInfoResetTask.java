package com.mivorio.dev731714.app796868;

final class Audio622101TrackInfoResetTask implements Runnable {
    final Audio622101 outer;
    final AudioItem item;

    Audio622101TrackInfoResetTask(Audio622101 activity, final AudioItem item) {
        super();
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        // Unlike TrackInfoShowListener, the pending item is cleared before the fields are filled.
        // Artist, album and year are always blank here.
        this.outer.pendingTrackItem = null;
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
