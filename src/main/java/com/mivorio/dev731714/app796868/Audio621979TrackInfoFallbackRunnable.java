/*
 * Opens dialog 2 for an item with only its title and description, clearing artist, album, year and
 * comment so an earlier track's values do not show.
 */
package com.mivorio.dev731714.app796868;

final class Audio621979TrackInfoFallbackRunnable implements Runnable {
    final Audio621979 outer;
    final AudioItem item;

    Audio621979TrackInfoFallbackRunnable(Audio621979 audio621979, AudioItem audioitem) {
        outer = audio621979;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio621979.access$5300(outer);
        // This runs before the fields are set, while the loaded listener calls it after
        // trackInfoShown is set.
        Audio621979.access$5500(outer);
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackComment = "";
        outer.trackDescription = item.description;
        Audio621979.access$5100(outer);
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }
}
