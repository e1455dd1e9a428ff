package com.mivorio.dev731714.app796868;

final class Audio622066TrackInfoFallbackRunnable implements Runnable {
    final Audio622066 this$0;
    final AudioItem val$item;

    Audio622066TrackInfoFallbackRunnable(Audio622066 audio622066, AudioItem audioItem) {
        this.this$0 = audio622066;
        this.val$item = audioItem;
    }

    /**
     * This shows dialog 2 with only the item's title and description; unlike the listener version,
     * playback views are reset before the fields are set.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.resetPlaybackViews();
        this.this$0.trackTitle = this.val$item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        this.this$0.updateTrackViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
