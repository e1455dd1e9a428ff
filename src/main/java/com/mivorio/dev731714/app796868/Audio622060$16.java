package com.mivorio.dev731714.app796868;

final class Audio622060$16 implements TrackLoader.DownloadListener {

    final AudioItem item;
    final Audio622060 owner;

    Audio622060$16(Audio622060 audio622060, AudioItem audioitem) {
        owner = audio622060;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo2 trackinfo2) {
        owner.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onDownloadResult(String s, int i) {
        // Only codes -3 and -1 keep the text. Other results are ignored.
        if (i == -3 || i == -1) {
            owner.lastBadHtml = s;
        }
    }
}
