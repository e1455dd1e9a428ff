/*
 * Relays a track info download to Audio621979: results go through access$3300 with the item given
 * at construction, and status codes -3 or -1 set statusMessage.
 */
package com.mivorio.dev731714.app796868;

final class Audio621979TrackInfoDownloadListener implements TrackInfoDownloader.DownloadListener {
    final Audio621979 outer;
    final AudioItem item;

    Audio621979TrackInfoDownloadListener(Audio621979 audio621979, AudioItem audioitem) {
        outer = audio621979;
        item = audioitem;
    }

    @Override
    public final void onStatus(String s, int i) {
        // Only codes -3 and -1 update statusMessage. Every other status code is ignored.
        if (i == -3 || i == -1)
            outer.statusMessage = s;
    }

    @Override
    public final void onResult(TrackInfo2 trackinfo2) {
        // The item passed is the one fixed at construction, not one read from the activity.
        Audio621979.access$3300(outer, item, trackinfo2);
    }
}
