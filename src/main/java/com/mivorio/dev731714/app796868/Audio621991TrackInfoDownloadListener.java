package com.mivorio.dev731714.app796868;

/**
 * Download listener tied to one item; loaded info is shown for that item.
 */
final class Audio621991TrackInfoDownloadListener
implements TrackInfoListener {
    final Audio621991 audio;
    final AudioItem item;

    Audio621991TrackInfoDownloadListener(Audio621991 audio621991, AudioItem audioItem) {
        this.audio = audio621991;
        this.item = audioItem;
    }

    public final void onDownloadFailed(String string2, int n) {
        // Only codes -3 and -1 record the string; other codes are ignored.
        if (n == -3 || n == -1) {
            this.audio.lastBadHtml = string2;
        }
    }

    @Override
    public final void onTrackInfoUpdated(StreamMetadata trackInfo2) {
        this.audio.showTrackInfo(this.item, trackInfo2);
    }
}
