/*
 * Forwards track-info callbacks for one AudioItem to its Audio621999 owner: updates go to
 * showTrackInfo, and only error codes -3 and -1 keep the response in lastBadHtml.
 */
package com.mivorio.dev731714.app796868;

final class Audio621999TrackDownloadListener implements TrackInfoListener {
    final AudioItem item;
    final Audio621999 audio;

    Audio621999TrackDownloadListener(Audio621999 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoUpdated(StreamMetadata info) {
        this.audio.showTrackInfo(this.item, info);
    }

    public final void onError(String response, int code) {
        if (code == -3 || code == -1) {
            this.audio.lastBadHtml = response;
        }

    }
}
