/*
 * Fallback Runnable that opens dialog 2 for an item with no track info, taking title and
 * description from the item and blanking the other text fields.
 */
package com.mivorio.dev731714.app796868;

final class Audio622023TrackInfoFallbackRunnable implements Runnable {
    final Audio622023 outer;
    final AudioItem item;

    Audio622023TrackInfoFallbackRunnable(Audio622023 audio622023, AudioItem audioitem) {
        outer = audio622023;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Called only after all six fields hold this item's values.
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
