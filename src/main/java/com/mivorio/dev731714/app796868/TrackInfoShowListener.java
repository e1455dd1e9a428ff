package com.mivorio.dev731714.app796868;

final class TrackInfoShowListener implements TrackInfoListener {
    final Audio622101 outer;
    final AudioItem item;

    TrackInfoShowListener(Audio622101 activity, final AudioItem item) {
        super();
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReady(final TrackInfo trackInfo) {
        // Fields are assigned after clearTrackInfo and before updateTrackInfoView, so the view
        // shows exactly these values.
        this.outer.removeDialog(3);
        this.outer.clearTrackInfo();
        this.outer.trackInfoTitle = this.item.title;
        // Title and description always come from the item. A null trackInfo leaves artist, album
        // and year blank.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.updateTrackInfoView();
        this.outer.showingTrackInfo = true;
        this.outer.refreshDialogState();
        this.outer.showDialog(2);
    }
}
