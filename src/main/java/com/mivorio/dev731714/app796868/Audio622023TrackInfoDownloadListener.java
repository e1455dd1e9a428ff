/*
 * Routes a TrackLoader result for Audio622023. A loaded TrackInfo2 goes to showTrackInfo with the
 * stored item, and the text of an error is kept in lastBadHtml.
 */
package com.mivorio.dev731714.app796868;

final class Audio622023TrackInfoDownloadListener implements TrackLoader.DownloadListener {
    final Audio622023 outer;
    final AudioItem item;

    Audio622023TrackInfoDownloadListener(Audio622023 audio622023, AudioItem audioitem) {
        outer = audio622023;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo2 trackinfo2) {
        outer.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onError(String s, int i) {
        // Codes other than -3 and -1 are ignored.
        if(i == -3 || i == -1)
            outer.lastBadHtml = s;
    }

}
