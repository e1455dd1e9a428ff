/*
 * Download listener for one Audio622401 item: a result goes to the activity's showTrackInfo
 * together with the captured item, and a failure can only record the response text.
 */
package com.mivorio.dev731714.app796868;

final class Audio622401TrackInfoDownloadListener implements TrackInfoListener {
    final Audio622401 audio;
    final AudioItem item;

    Audio622401TrackInfoDownloadListener(Audio622401 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoUpdated(StreamMetadata trackInfo) {
        // The result is passed on as received, with no null check here.
        this.audio.showTrackInfo(this.item, trackInfo);
    }

    public final void onDownloadFailed(String html, int errorCode) {
        // Only codes -3 and -1 keep the response text in m_lastBad7Html. Every other code is ignored.
        switch (errorCode) {
            case -3: 
            case -1: {
                this.audio.m_lastBad7Html = html;
                return;
            }
        }
    }
}
