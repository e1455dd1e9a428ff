/*
 * Copies track info for one AudioItem into Audio622039's track fields when onTrackInfo fires, then
 * shows dialog 2. Unlike the fallback runnable, it calls prepareTrackInfoDialog after
 * showingTrackInfo is set rather than right after resetTrackInfo.
 */
package com.mivorio.dev731714.app796868;

final class Audio622039TrackInfoLoadedListener implements TrackInfoListener {
    final Audio622039 outer;
    final AudioItem item;

    Audio622039TrackInfoLoadedListener(Audio622039 audio, AudioItem audioitem) {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        Audio622039.resetTrackInfo(outer);
        outer.trackTitle = item.title;
        // A null trackinfo fills artist, album and year with empty strings.
        if (trackinfo != null) {
            outer.trackArtist = trackinfo.artist;
            outer.trackAlbum = trackinfo.album;
            outer.trackYear = trackinfo.year;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        Audio622039.updateTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        Audio622039.prepareTrackInfoDialog(outer);
        outer.showDialog(2);
    }

}
