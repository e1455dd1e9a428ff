/*
 * Fills the activity's track-info fields for one AudioItem once the lookup ends, then opens dialog
 * 2. The title and description always come from the item; only artist, album and year come from
 * the result.
 */
package com.mivorio.dev731714.app796868;

final class Audio621933TrackInfoLoadedListener implements TrackInfoListener {
    final Audio621933 outer;
    final AudioItem item;

    Audio621933TrackInfoLoadedListener(Audio621933 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public void onTrackInfoLoaded(TrackInfo trackInfo) {
        outer.removeDialog(3);
        Audio621933.access$5300(outer);
        outer.trackInfoTitle = item.title;
        // A null result blanks artist, album and year instead of leaving the previous track's
        // values in place.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoComment = "";
        outer.trackInfoDescription = item.description;
        Audio621933.access$5100(outer);
        outer.trackInfoShown = true;
        Audio621933.access$5500(outer);
        outer.showDialog(2);
    }
}
