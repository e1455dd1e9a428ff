package com.mivorio.dev731714.app796868;

final class Audio623397TrackInfoFallbackRunnable implements Runnable {
    final Audio623397 this$0;
    final AudioItem item;

    Audio623397TrackInfoFallbackRunnable(Audio623397 audio623397, AudioItem audioItem) {
        this$0 = audio623397;
        item = audioItem;
    }

    /**
     * Shows dialog 2 with only the item's title and description, clearing artist, album, year and
     * details left from an earlier track.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.clearTrackInfoDialog();
        this$0.prepareTrackInfoDialog();
        this$0.trackTitle = item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackDetails = "";
        this$0.trackDescription = item.description;
        this$0.refreshTrackInfoText();
        this$0.trackInfoReady = true;
        this$0.showDialog(2);
    }
}
