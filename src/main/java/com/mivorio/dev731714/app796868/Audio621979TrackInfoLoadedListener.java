/*
 * Fills Audio621979's track fields for one item after a lookup and opens dialog 2. access$5300
 * runs first, access$5100 runs after the fields are set, and access$5500 runs after trackInfoShown
 * is set.
 */
package com.mivorio.dev731714.app796868;

final class Audio621979TrackInfoLoadedListener implements TrackInfoListener {
    final Audio621979 outer;
    final AudioItem item;

    Audio621979TrackInfoLoadedListener(Audio621979 audio621979, AudioItem audioitem) {
        outer = audio621979;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        Audio621979.access$5300(outer);
        outer.trackTitle = item.title;
        // A null result gives empty artist, album and year, so the previous track's tags do not
        // linger.
        if (trackinfo != null) {
            outer.trackArtist = trackinfo.artist;
            outer.trackAlbum = trackinfo.album;
            outer.trackYear = trackinfo.year;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackComment = "";
        outer.trackDescription = item.description;
        Audio621979.access$5100(outer);
        outer.trackInfoShown = true;
        Audio621979.access$5500(outer);
        outer.showDialog(2);
    }
}
