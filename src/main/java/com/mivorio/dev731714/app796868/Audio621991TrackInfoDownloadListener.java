/*
 * Routes Audio621991 metadata updates to showTrackInfo with the bound item, and records failure
 * html on the activity.
 */
package com.mivorio.dev731714.app796868;

final class Audio621991TrackInfoDownloadListener
implements TrackInfoListener {
    final Audio621991 audio;
    final AudioItem item;

    Audio621991TrackInfoDownloadListener(Audio621991 audio621991, AudioItem audioItem) {
        this.audio = audio621991;
        this.item = audioItem;
    }

    public final void onDownloadFailed(String html, int code) {
        // Codes other than -3 and -1 leave lastBadHtml as it was.
        if (code == -3 || code == -1) {
            this.audio.lastBadHtml = html;
        }
    }

    @Override
    public final void onTrackInfoUpdated(StreamMetadata trackInfo) {
        this.audio.showTrackInfo(this.item, trackInfo);
    }
}
