/*
 * Fills an Audio622005 screen's track fields from the result of a track-info lookup, then removes
 * dialog 3 and the progress dialog, refreshes the views and shows dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class TrackInfoResultListener implements TrackInfoListener {

    TrackInfoResultListener(final Audio622005 activity, final AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.dismissProgressDialog();
        owner.trackTitle = item.title;
        // A null result clears artist, album and genre to empty strings, so no earlier track's
        // values remain.
        if (trackInfo != null) {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackGenre = trackInfo.genre;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackGenre = "";
        }
        owner.trackDetails = "";
        owner.trackDescription = item.description;
        owner.setDialogData();
        owner.trackInfoReady = true;
        owner.refreshViews();
        owner.showDialog(2);
    }

    private final Audio622005 owner;
    private final AudioItem item;

}
