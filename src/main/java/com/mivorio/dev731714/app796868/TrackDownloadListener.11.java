package com.mivorio.dev731714.app796868;

final class TrackDownloadListener implements TrackLoader.DownloadListener {
    final Audio622393 owner;
    final AudioItem item;

    TrackDownloadListener(Audio622393 owner0, AudioItem item0) {
        owner = owner0;
        item = item0;
    }

    @Override
    public void onTrackInfoDownloaded(TrackInfo2 trackInfo) {
        Audio622393.access$3300(owner, item, trackInfo);
    }

    @Override
    public void onDownloadError(String html, int errorCode) {
        // Only codes -1 and -3 keep the HTML in owner.lastBadHtml. All other codes are ignored.
        if (errorCode == -3 || errorCode == -1) {
            owner.lastBadHtml = html;
        }
    }
}
