package com.mivorio.dev731714.app796868;

final class Audio622001TrackInfoDownloadListener implements TrackInfoListener {
    final Audio622001 audio;
    final AudioItem item;

    Audio622001TrackInfoDownloadListener(final Audio622001 audio, final AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override // com.mivorio.dev731714.app796868.TrackInfoListener
    public final void onTrackInfoUpdated(final StreamMetadata result) {
        this.audio.showTrackInfo(this.item, result);
    }

    public final void onError(final String html, final int statusCode) {
        // Only status codes -3 and -1 keep the returned html in lastFailedUrl; other errors leave it
        // unchanged.
        if (statusCode == -3 || statusCode == -1) {
            this.audio.lastFailedUrl = html;
        }
    }
}
