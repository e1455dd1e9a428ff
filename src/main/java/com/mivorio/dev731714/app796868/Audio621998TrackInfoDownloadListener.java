package com.mivorio.dev731714.app796868;

final class Audio621998TrackInfoDownloadListener implements TrackInfoListener {
    final Audio621998 this$0;
    final AudioItem val$item;

    Audio621998TrackInfoDownloadListener(Audio621998 audio621998, AudioItem audioItem) {
        this.this$0 = audio621998;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfoUpdated(StreamMetadata result) {
        this.this$0.showTrackInfo(this.val$item, result);
    }

    public final void onError(String message, int id) {
        // Only error ids -3 and -1 keep their message in lastHtml. Every other error is dropped
        // without a trace.
        if (id == -3 || id == -1) {
            this.this$0.lastHtml = message;
        }
    }
}
