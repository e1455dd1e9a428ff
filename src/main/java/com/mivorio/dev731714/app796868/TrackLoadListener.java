/*
 * Passes TrackLoader's download callbacks for one AudioItem on to Audio622020. Loaded track info
 * is forwarded together with that item, and the string from some failure results is stored in
 * lastBadHtml.
 */
package com.mivorio.dev731714.app796868;

final class TrackLoadListener implements TrackLoader.DownloadListener {
    final AudioItem item;
    final Audio622020 audio;
    TrackLoadListener(Audio622020 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    @Override
    public final void onTrackInfoLoaded(TrackInfo2 trackInfo) {
        audio.onTrackLoaded(this.item, trackInfo);
    }

    @Override
    public final void onResult(String stringResult, int result) {
        // Only result codes -3 and -1 store the string; any other code leaves lastBadHtml as it
        // was.
        if (result == -3) {
            this.audio.lastBadHtml = stringResult;
        } else if (result == -1) {
            this.audio.lastBadHtml = stringResult;
        }
    }
}
