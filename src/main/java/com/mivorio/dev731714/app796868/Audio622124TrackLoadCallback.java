package com.mivorio.dev731714.app796868;

final class TrackLoadCallback implements TrackLoader.DownloadListener {
    TrackLoadCallback(Audio622124 owner, AudioItem context) {
        this.owner = owner;
        this.item = context;
    }

    @Override
    public final void onLoaded(final TrackInfo2 track) {
        owner.showTrackInfo(item, track);
    }

    @Override
    public final void onError(final String html, final int errorCode) {
        // Only error codes -3 and -1 keep the returned HTML on the owner. All other errors are
        // ignored here.
        if (errorCode == -3 || errorCode == -1) {
            owner.lastBadHtml = html;
        }
    }

    private final Audio622124 owner;
    private final AudioItem item;
}
