package com.mivorio.dev731714.app796868;

// pop up to show track info once it is received
final class Audio623428TrackInfoLoadedListener implements TrackInfoListener {
    final Audio623428 outer;
    final AudioItem item;

    Audio623428TrackInfoLoadedListener(Audio623428 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfoUpdated(StreamMetadata trackinfo) {
        // The other dialog is removed before this one is shown.
        outer.removeDialog(3);
        outer.infoTask = null;
        outer.trackInfoTitle = item.title;
        // If no track info is available, the artist, album and year are cleared instead of keeping
        // values from an earlier track.
        if (trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.trackInfoShowing = true;
        // Cleared after the fields are filled. In Audio623428TrackInfoFallbackRunnable it is cleared before them.
        outer.pendingItem = null;
        outer.showDialog(2);
    }
}
