package com.mivorio.dev731714.app796868;

final class Audio623397TrackInfoLoadedListener implements TrackInfoListener {
    final Audio623397 this$0;
    final AudioItem item;

    Audio623397TrackInfoLoadedListener(Audio623397 audio623397, AudioItem audioItem) {
        this$0 = audio623397;
        item = audioItem;
    }

    /**
     * Title and description always come from the item. Artist, album and year come from trackInfo
     * when present.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        this$0.clearTrackInfoDialog();
        this$0.trackTitle = item.title;
        if (trackInfo != null) {
            this$0.trackArtist = trackInfo.artist;
            this$0.trackAlbum = trackInfo.album;
            this$0.trackYear = trackInfo.year;
        } else {
            // Cleared when trackInfo is null so values from the previous track are not shown.
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackDetails = "";
        this$0.trackDescription = item.description;
        this$0.refreshTrackInfoText();
        // Set only after all fields are filled and the text is refreshed, just before dialog 2 is
        // shown.
        this$0.trackInfoReady = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }
}
