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
    public final void onTrackInfoUpdated(final StreamMetadata trackInfo) {
        // Fields are assigned after the task is let go and before the scroll is reset, so the
        // dialog shows exactly these values from the top.
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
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
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.pendingTrackItem = null;
        this.outer.showDialog(2);
    }
}
