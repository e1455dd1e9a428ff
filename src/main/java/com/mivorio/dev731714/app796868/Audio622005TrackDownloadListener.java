/*
 * Passes a loaded TrackInfo2 with its AudioItem to Audio622005.playAudioTrack; error messages go
 * to errorMessage.
 */
package com.mivorio.dev731714.app796868;

final class Audio622005TrackDownloadListener implements TrackLoader.DownloadListener {

    Audio622005TrackDownloadListener(Audio622005 activity, AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(TrackInfo2 track) {
        owner.playAudioTrack(item, track);
    }

    @Override
    public final void onError(String msg, int code) {
        // Only the messages of error codes -3 and -1 are kept
        if ((code == -3) || (code == -1)) {
            // Other codes leave the earlier errorMessage unchanged, so it may still hold text from
            // an earlier failure.
            owner.errorMessage = msg;
        }
    }

    private final Audio622005 owner;
    private final AudioItem item;

}
