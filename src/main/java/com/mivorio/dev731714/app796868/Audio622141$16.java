package com.mivorio.dev731714.app796868;

import com.mivorio.dev731714.app796868.TrackInfoDownloader.DownloadListener;

final class Audio622141$16 implements DownloadListener {
    final Audio622141 owner;
    final AudioItem item;

    Audio622141$16(Audio622141 owner, AudioItem item1)
    {
        this.owner = owner;
        item = item1;
    }

    @Override
    public final void onDownloaded(TrackInfo2 trackInfo2) {
        owner.showTrackInfo(item, trackInfo2);
    }

    /**
     * Only error codes -3 and -1 record the URL in lastBadUrl. Other codes are ignored.
     */
    @Override
    public final void onError(String s, int i) {
        if (i == -3 || i == -1) {
            owner.lastBadUrl = s;
        }
    }
}
