package com.mivorio.dev731714.app796868;

final class Audio622375$16 implements TrackLoader.DownloadListener {

    Audio622375$16(final Audio622375 audio, final AudioItem audioitem) {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onDownloaded(TrackInfo2 trackinfo) {
        // Passes the downloaded info together with the item this listener was created for.
        Audio622375.access$3300(owner, item, trackinfo);
    }

    @Override
    public final void onError(String reason, int i) {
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
