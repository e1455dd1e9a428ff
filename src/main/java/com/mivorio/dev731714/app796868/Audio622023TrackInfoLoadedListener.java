/*
 * Fills Audio622023's track fields for one item when a TrackInfo arrives. Dialog 3 is removed and
 * resetTrackInfo called, the title and description come from the item and the artist, album and
 * year from the result. The views are then refreshed and dialog 2 shown.
 */
package com.mivorio.dev731714.app796868;

final class Audio622023TrackInfoLoadedListener implements TrackInfoListener {
    final Audio622023 outer;
    final AudioItem item;

    Audio622023TrackInfoLoadedListener(Audio622023 audio622023, AudioItem audioitem) {
        outer = audio622023;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo trackinfo) {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings.
        if(trackinfo != null) {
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
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
