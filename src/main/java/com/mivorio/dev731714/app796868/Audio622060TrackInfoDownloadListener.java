package com.mivorio.dev731714.app796868;

final class Audio622060TrackInfoDownloadListener implements TrackInfoListener {

    final AudioItem item;
    final Audio622060 owner;

    Audio622060TrackInfoDownloadListener(Audio622060 audio622060, AudioItem audioitem) {
        owner = audio622060;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoUpdated(StreamMetadata trackinfo2) {
        owner.showTrackInfo(item, trackinfo2);
    }

    public final void onDownloadFailed(String s, int i) {
        // Only codes -3 and -1 keep the text. Other results are ignored.
        if (i == -3 || i == -1) {
            owner.lastBadHtml = s;
        }
    }
}
