/*
 * Passes a download on to its activity: each result goes with the bound item to showTrackInfo, and
 * some status reports are kept in lastBadUrl.
 */
package com.mivorio.dev731714.app796868;

import com.mivorio.dev731714.app796868.Downloader.DownloadListener;

final class Audio623397TrackInfoDownloadListener implements DownloadListener {
    final Audio623397 audio;
    final AudioItem item;

    Audio623397TrackInfoDownloadListener(Audio623397 audio623397, AudioItem audioItem) {
        this.audio = audio623397;
        item = audioItem;
    }

    @Override
    public final void onDownloaded(DownloadResult result) {
        // Pairs the result with the item this listener was built for.
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onStatus(String s, int i) {
        // Only status codes -3 and -1 record s as lastBadUrl; other codes are ignored.
        if (i == -3 || i == -1) {
            audio.lastBadUrl = s;
        }
    }
}
