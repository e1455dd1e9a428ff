package com.mivorio.dev731714.app796868;

/**
 * Passes downloaded info on to the owner. Only results -3 and -1 keep the text; other errors are
 * dropped.
 */
final class TrackInfoDownloadListener implements TrackInfoDownloader.DownloadListener {
    final Audio622048 owner;
    final AudioItem item;
    TrackInfoDownloadListener(Audio622048 owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo2 info2) {
        owner.getTrackInfo2Finished(item, info2);
    }

    @Override
    public final void onDownloadError(String s, int result) {
        if ((result == -3) || (result == -1)) {
            owner.lastBadHtml = s;
        }
    }
}
