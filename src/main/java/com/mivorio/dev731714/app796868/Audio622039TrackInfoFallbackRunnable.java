/*
 * Shows dialog 2 for an item with no fetched metadata. After removing dialog 3, it calls the
 * screen's static resetTrackInfo and prepareTrackInfoDialog, fills title and description from the
 * item, blanks the rest, and then calls updateTrackInfoViews.
 */
package com.mivorio.dev731714.app796868;

final class Audio622039TrackInfoFallbackRunnable implements Runnable {
    final Audio622039 outer;
    final AudioItem item;

    Audio622039TrackInfoFallbackRunnable(Audio622039 audio, AudioItem audioitem) {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio622039.resetTrackInfo(outer);
        Audio622039.prepareTrackInfoDialog(outer);
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        Audio622039.updateTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

}
