/*
 * Relays TrackLoader callbacks for the one AudioItem captured at construction to the owning
 * Audio622039: received info goes to the static showTrackInfo with that item, while errors can
 * only record a message in lastError.
 */
package com.mivorio.dev731714.app796868;

final class Audio622039TrackInfoDownloadListener implements TrackLoader.DownloadListener {
    final Audio622039 outer;
    final AudioItem item;

    Audio622039TrackInfoDownloadListener(Audio622039 audio, AudioItem audioitem) {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onInfoReceived(TrackInfo2 trackinfo2) {
        Audio622039.showTrackInfo(outer, item, trackinfo2);
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 keep the message. Every other code is dropped.
        if (i == -3 || i == -1) {
            outer.lastError = s;
        }
    }

}
