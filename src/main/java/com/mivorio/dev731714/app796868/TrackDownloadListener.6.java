package com.mivorio.dev731714.app796868;

final class TrackDownloadListener implements TrackInfoDownloader.DownloadListener {
    final AudioItem item;
    final Audio621999 audio;

    TrackDownloadListener(Audio621999 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 info) {
        Audio621999.setAudioTrackDetails(this.audio, this.item, info);
    }

    @Override
    public final void onError(String response, int code) {
        // Only codes -3 and -1 keep the response text on the activity. Other error codes are
        // dropped.
        if (code == -3 || code == -1) {
            this.audio.lastBad7Html = response;
        }

    }
}
