/*
 * Routes Audio621993 metadata updates to showTrackInfo with the bound item, and records failure
 * messages on the activity.
 */
package com.mivorio.dev731714.app796868;

final class Audio621993TrackInfoDownloadListener implements TrackInfoListener {
    final Audio621993 audio;
    final AudioItem item;

    Audio621993TrackInfoDownloadListener(Audio621993 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoUpdated(StreamMetadata trackInfo) {
        audio.showTrackInfo(item, trackInfo);
    }

    public final void onDownloadFailed(String message, int code) {
        // Only codes -3 and -1 overwrite lastBadHtml; other codes are ignored.
        if (code == -3 || code == -1) {
            audio.lastBadHtml = message;
        }
    }
}
