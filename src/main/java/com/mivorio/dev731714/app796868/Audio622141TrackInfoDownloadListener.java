/*
 * Binds an Audio622141 owner to one item. Updated info goes to owner.showTrackInfo with that item,
 * and failures with code -3 or -1 save the URL in owner.lastBadUrl.
 */
package com.mivorio.dev731714.app796868;

final class Audio622141TrackInfoDownloadListener implements TrackInfoListener {
    final Audio622141 owner;
    final AudioItem item;

    Audio622141TrackInfoDownloadListener(Audio622141 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoUpdated(StreamMetadata trackInfo) {
        owner.showTrackInfo(item, trackInfo);
    }

    public final void onDownloadFailed(String url, int code) {
        if (code == -3 || code == -1) {
            owner.lastBadUrl = url;
        }
    }
}
