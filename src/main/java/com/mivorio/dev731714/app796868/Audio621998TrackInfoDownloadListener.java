/*
 * Forwards downloaded StreamMetadata for one AudioItem to Audio621998.showTrackInfo. On an error
 * with id -3 or -1 it stores the message in lastHtml; other ids change nothing.
 */
package com.mivorio.dev731714.app796868;

final class Audio621998TrackInfoDownloadListener implements TrackInfoListener {
    final Audio621998 audio;
    final AudioItem item;

    Audio621998TrackInfoDownloadListener(Audio621998 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoUpdated(StreamMetadata result) {
        this.audio.showTrackInfo(this.item, result);
    }

    public final void onError(String message, int id) {
        if (id == -3 || id == -1) {
            this.audio.lastHtml = message;
        }
    }
}
