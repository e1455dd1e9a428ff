/*
 * Hands a loaded TrackInfo2 and the bound item to Audio621995.access$3300, and stores error
 * strings on the activity.
 */
package com.mivorio.dev731714.app796868;

final class Audio621995TrackInfoDownloadListener implements TrackLoader.DownloadListener {
    final Audio621995 outer;
    final AudioItem item;

    Audio621995TrackInfoDownloadListener(Audio621995 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void onSuccess(TrackInfo2 ti) {
        Audio621995.access$3300(outer, item, ti);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 overwrite lastDownloadError.
        if(i == -3 || i == -1) {
            outer.lastDownloadError = s;
        }
    }
}
