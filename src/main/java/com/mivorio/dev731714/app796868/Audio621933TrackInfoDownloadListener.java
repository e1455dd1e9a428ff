/*
 * Carries one AudioItem through a TrackLoader download, so the result can be handed with that item
 * to Audio621933.access$3300.
 */
package com.mivorio.dev731714.app796868;

final class Audio621933TrackInfoDownloadListener implements TrackLoader.DownloadListener {
    final Audio621933 outer;
    final AudioItem item;

    Audio621933TrackInfoDownloadListener(Audio621933 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public void onResult(TrackInfo2 trackInfo) {
        Audio621933.access$3300(outer, item, trackInfo);
    }

    @Override
    public void onFailure(String message, int code) {
        // Any other code, such as -2, leaves trackErrorMessage as it was.
        if ((code == -3) || (code == -1)) {
            outer.trackErrorMessage = message;
        }
    }
}
