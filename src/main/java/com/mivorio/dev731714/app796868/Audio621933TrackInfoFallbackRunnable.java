package com.mivorio.dev731714.app796868;

/**
 * Fills the same fields as the null-trackInfo case of Audio621933TrackInfoLoadedListener and shows dialog 2. Here
 * access$5500 runs before the fields are set, not after.
 */
final class Audio621933TrackInfoFallbackRunnable implements Runnable {
    final Audio621933 outer;
    final AudioItem item;

    Audio621933TrackInfoFallbackRunnable(Audio621933 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public void run() {
        outer.removeDialog(3);
        Audio621933.access$5300(outer);
        Audio621933.access$5500(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoComment = "";
        outer.trackInfoDescription = item.description;
        Audio621933.access$5100(outer);
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }
}
