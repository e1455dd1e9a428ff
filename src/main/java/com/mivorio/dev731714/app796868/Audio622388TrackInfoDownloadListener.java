package com.mivorio.dev731714.app796868;

/**
 * Forwards loaded track info for item to the owner and records bad-response messages.
 */
final class Audio622388TrackInfoDownloadListener implements TrackInfoListener {

    Audio622388TrackInfoDownloadListener(Audio622388 audio622388, AudioItem audioitem) {
        this.owner = audio622388;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfoUpdated(StreamMetadata trackinfo2) {
        this.owner.showTrackInfo(this.item, trackinfo2);
    }

    public final void onDownloadFailed(java.lang.String message, int code) {
        // Only codes -3 and -1 store the message in owner.lastBadHtml. Other codes are ignored.
        if ((code == -3) || (code == -1)) {
            this.owner.lastBadHtml = message;
        }
    }

    final Audio622388 owner;
    final AudioItem item;
}
