package com.mivorio.dev731714.app796868;

final class Audio622066TrackInfoDownloadListener implements TrackInfoDownloader.DownloadListener {
    final Audio622066 this$0;
    final AudioItem val$item;

    Audio622066TrackInfoDownloadListener(Audio622066 audio622066, AudioItem audioItem) {
        this.this$0 = audio622066;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 ti) {
        this.this$0.showTrackInfo(this.val$item, ti);
    }

    @Override
    public final void onFailure(String html, int errCode) {
        // Only error codes -3 and -1 keep the returned page in lastBadPage; other failures are
        // ignored.
        if (errCode == -3 || errCode == -1) {
            this.this$0.lastBadPage = html;
        }
    }
}
