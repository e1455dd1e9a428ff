/*
 * Forwards fetched track info, together with its item, to Audio621961.showTrackInfo, and records
 * failing URLs for two error codes.
 */
package com.mivorio.dev731714.app796868;

final class AudioTrackCallback implements TrackInfoListener {
    final Audio621961 audio;
    final AudioItem item;

    AudioTrackCallback(Audio621961 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoUpdated(StreamMetadata trackInfo) {
        audio.showTrackInfo(item, trackInfo);
    }

    public final void onDownloadFailed(String url, int code) {
        // Only codes -3 and -1 store the URL as lastBadUrl; any other code leaves it unchanged.
        if (code == -3 || code == -1) {
            audio.lastBadUrl = url;
        }
    }
}
