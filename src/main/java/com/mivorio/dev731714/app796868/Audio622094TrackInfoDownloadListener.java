/*
 * Passes info downloaded for one fixed AudioItem to Audio622094.handleDownloadedTrackInfo, and on
 * error keeps the URL in lastBadUrl for status -3 or -1.
 */
package com.mivorio.dev731714.app796868;

final class Audio622094TrackInfoDownloadListener implements TrackInfoDownloader.DownloadListener {
    final Audio622094 outer;
    final AudioItem item;

    Audio622094TrackInfoDownloadListener(final Audio622094 audio, final AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public void onInfoLoaded(final DownloadedTrackInfo info) {
        this.outer.handleDownloadedTrackInfo(this.item, info);
    }

    @Override
    public void onError(final String url, final int statusCode) {
        // Only codes -3 and -1 record the URL in lastBadUrl. All other codes are ignored.
        switch (statusCode) {
            // Case -3 falls through to -1, so both record the URL; a status of -2, for example,
            // reaches default and changes nothing.
            case -3:
            case -1: {
                this.outer.lastBadUrl = url;
                return;
            }
            default: {
                return;
            }
        }
    }
}
