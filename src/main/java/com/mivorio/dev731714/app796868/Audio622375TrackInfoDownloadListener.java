package com.mivorio.dev731714.app796868;

final class Audio622375TrackInfoDownloadListener implements TrackInfoListener {

    Audio622375TrackInfoDownloadListener(final Audio622375 audio, final AudioItem audioitem) {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoUpdated(StreamMetadata trackinfo) {
        // Passes the downloaded info together with the item this listener was created for.
        owner.showTrackInfo(item, trackinfo);
    }

    public final void onDownloadFailed(String reason, int i) {
        final int status = i;
        // Only statuses -3 and -1 keep the reason text in lastBadHtml. Other error codes are
        // ignored.
        if (status == -3 || status == -1) {
            owner.lastBadHtml = reason;
        }
    }

    private final AudioItem item;
    final Audio622375 owner;
}
