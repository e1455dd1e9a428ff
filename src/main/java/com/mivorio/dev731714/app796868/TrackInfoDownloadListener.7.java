package com.mivorio.dev731714.app796868;

/**
 * Passes downloaded track info for one AudioItem back to its owner.
 */
final class TrackInfoDownloadListener implements TrackLoader.DownloadListener {
    final Audio622138 owner;
    final AudioItem item;

    TrackInfoDownloadListener(Audio622138 audio622138, AudioItem audioItem) {
        owner = audio622138;
        item = audioItem;
    }

    @Override
    public void onError(String badHtml, int errorStatus) {
        // Only statuses -3 and -1 keep the returned HTML; other errors are ignored.
        if (errorStatus == -3 || errorStatus == -1) {
            owner.lastBadHtml = badHtml;
        }
    }

    @Override
    public void onDownloaded(TrackInfo2 trackInfo) {
        Audio622138.access$3300(owner, item, trackInfo);
    }
}
