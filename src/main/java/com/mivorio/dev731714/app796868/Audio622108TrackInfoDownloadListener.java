/*
 * Hands one AudioItem's track download to Audio622108: loaded results go to handleTrackInfo with
 * the item, and some status messages are stored.
 */
package com.mivorio.dev731714.app796868;

final class Audio622108TrackInfoDownloadListener implements TrackLoader.DownloadListener
{
    private final AudioItem item;
    private final Audio622108 activity;

    Audio622108TrackInfoDownloadListener(final Audio622108 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(final TrackInfo2 trackInfo2) {
        this.activity.handleTrackInfo(this.item, trackInfo2);
    }

    @Override
    public final void onStatus(final String message, final int code) {
        if (code == -3 || code == -1) {
            // Codes other than -3 and -1 leave statusMessage unchanged, so a later read may see an
            // older message.
            this.activity.statusMessage = message;
        }
    }
}
