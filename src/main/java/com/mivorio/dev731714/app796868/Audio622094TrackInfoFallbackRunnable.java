/*
 * Shows dialog 2 for an AudioItem whose track details could not be fetched, using the item's title
 * and description and blank artist, album, year and shoutcast text.
 */
package com.mivorio.dev731714.app796868;

final class Audio622094TrackInfoFallbackRunnable implements Runnable {
    final Audio622094 outer;
    final AudioItem item;

    Audio622094TrackInfoFallbackRunnable(final Audio622094 audio, final AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public void run() {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfoState();
        // Here resetTrackInfoDialog runs before the fields are set, whereas
        // Audio622094TrackInfoLoadedListener calls it after prepareTrackInfoView.
        this.outer.resetTrackInfoDialog();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.prepareTrackInfoView();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
