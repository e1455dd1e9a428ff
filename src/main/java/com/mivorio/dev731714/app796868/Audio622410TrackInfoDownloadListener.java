/*
 * Connects one item's track info lookup to its owner: results go to showTrackInfo, and failures
 * may record their text.
 */
package com.mivorio.dev731714.app796868;

final class Audio622410TrackInfoDownloadListener implements TrackInfoListener
{
    final AudioItem item;
    final Audio622410 audio;

    Audio622410TrackInfoDownloadListener(final Audio622410 audio, final AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    public final void onDownloadFailed(final String html, final int errorCode)
    {
        // Only codes -3 and -1 keep the message as lastBadHtml; other codes are dropped.
        if (errorCode == -3 || errorCode == -1) {
            this.audio.lastBadHtml = html;
        }
    }

    @Override
    public final void onTrackInfoUpdated(final StreamMetadata trackInfo) {
        // Passes the item saved at construction, so the result pairs with the item that was
        // requested.
        this.audio.showTrackInfo(this.item, trackInfo);
    }
}
