/*
 * Relays track info callbacks for one captured AudioItem to the owning Audio622056: updated
 * metadata goes to showTrackInfo with that item, and a failed download can record its string in
 * lastFetchedUrl.
 */
package com.mivorio.dev731714.app796868;

final class Audio622056TrackInfoDownloadListener
        implements TrackInfoListener {
    final Audio622056 owner;
    final AudioItem item;

    Audio622056TrackInfoDownloadListener(Audio622056 activity, AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoUpdated(StreamMetadata trackInfo) {
        owner.showTrackInfo(item, trackInfo);
    }

    public final void onDownloadFailed(String url, int errorId) {

        // Only error ids -3 and -1 record the url; every other id is dropped.
        if (errorId == -3 || errorId == -1) {
            owner.lastFetchedUrl = url;
        }
    }
}
