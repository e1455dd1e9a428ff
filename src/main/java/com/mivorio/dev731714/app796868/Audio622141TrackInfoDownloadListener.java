package com.mivorio.dev731714.app796868;

final class Audio622141TrackInfoDownloadListener implements TrackInfoListener {
    final Audio622141 owner;
    final AudioItem item;

    Audio622141TrackInfoDownloadListener(Audio622141 owner, AudioItem item1)
    {
        this.owner = owner;
        item = item1;
    }

    @Override
    public final void onTrackInfoUpdated(StreamMetadata trackInfo2) {
        owner.showTrackInfo(item, trackInfo2);
    }

    /**
     * Only error codes -3 and -1 record the URL in lastBadUrl. Other codes are ignored.
     */
    public final void onDownloadFailed(String s, int i) {
        if (i == -3 || i == -1) {
            owner.lastBadUrl = s;
        }
    }
}
