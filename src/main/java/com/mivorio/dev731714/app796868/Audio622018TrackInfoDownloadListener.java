/*
 * Connects a TrackLoader download to Audio622018, passing a loaded TrackInfo2 and the stored item
 * to onTrackInfo2Loaded.
 */
package com.mivorio.dev731714.app796868;

final class Audio622018TrackInfoDownloadListener implements TrackLoader.DownloadListener {

    final Audio622018 audio;
    final AudioItem audioItem;

    Audio622018TrackInfoDownloadListener(Audio622018 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo2 trackInfo2) {
        Audio622018.onTrackInfo2Loaded(audio, audioItem, trackInfo2);
    }

    @Override
    public final void onError(String error, int errorId) {
        // only these error codes keep their message for the activity
        if (errorId == -3 || errorId == -1) {
            // Other codes leave trackInfoError unchanged, so it may still hold an earlier message.
            audio.trackInfoError = error;
        }
    }
}
