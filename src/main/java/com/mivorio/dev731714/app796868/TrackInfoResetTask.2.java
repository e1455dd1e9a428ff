package com.mivorio.dev731714.app796868;

final class TrackInfoResetTask implements Runnable {
    final Audio622101 outer;
    final AudioItem item;

    TrackInfoResetTask(Audio622101 activity, final AudioItem item) {
        super();
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfo();
        // Unlike TrackInfoShowListener, refreshDialogState runs before the fields are filled.
        // Artist, album and year are always blank here.
        this.outer.refreshDialogState();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.updateTrackInfoView();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
