/*
 * Forwards a track info result for item to owner.showTrackInfoAsync. It records error text only
 * for two status codes.
 */
package com.mivorio.dev731714.app796868;

final class Audio622008TrackInfoDownloadListener implements TrackInfoListener {
    final Audio622008 owner;
    final AudioItem item;

    Audio622008TrackInfoDownloadListener(Audio622008 owner, AudioItem track) {
        this.owner = owner;
        this.item = track;
    }

    public final void onStatus(String bad, int errorCode) {
        // flag ends true only for codes -3 and -1. For example, -2 reaches the inner else, so
        // lastBadHtml stays unchanged.
        boolean flag;
        // Codes -3 and -1 store the given text in lastBadHtml. Every other code is ignored.
        if (errorCode != -3) {
            if (errorCode == -1) {
                flag = true;
            } else {
                flag = false;
            }
        } else {
            flag = true;
        }

        if (flag) {
            owner.lastBadHtml = bad;
        }
    }

    @Override
    public final void onTrackInfoUpdated(final StreamMetadata trackinfo) {
        owner.showTrackInfoAsync(item, trackinfo);
    }
}
