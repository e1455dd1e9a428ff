package com.mivorio.dev731714.app796868;

final class Audio623430TrackInfoDownloadListener implements TrackInfoListener {
    final Audio623430 owner;
    final AudioItem item;

    Audio623430TrackInfoDownloadListener(Audio623430 audio623430, AudioItem item) {
        owner = audio623430;
        this.item = item;
    }

    @Override
    public final void onTrackInfoUpdated(StreamMetadata trackinfo) {
        owner.showTrackInfo(item, trackinfo);
    }

    public final void onDownloadFailed(String s, int i) {
        // Only codes -3 and -1 store the response text. Other codes leave lastBadHtml unchanged.
        if (i == -3 || i == -1) {
            owner.lastBadHtml = s;
        }
    }
}
