/*
 * Applies a finished track-info lookup for one AudioItem to Audio622094: dialog 3 is removed, the
 * fields are refilled, the view is prepared and dialog 2 opens.
 */
package com.mivorio.dev731714.app796868;

final class Audio622094TrackInfoLoadedListener implements TrackInfoListener {
    final Audio622094 outer;
    final AudioItem item;

    Audio622094TrackInfoLoadedListener(final Audio622094 audio, final AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public void onTrackInfoReady(final TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfoState();
        this.outer.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        }
        else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // prepareTrackInfoView runs only after every field is assigned, so it sees this item's
        // values.
        this.outer.prepareTrackInfoView();
        this.outer.showingTrackInfo = true;
        this.outer.resetTrackInfoDialog();
        this.outer.showDialog(2);
    }
}
