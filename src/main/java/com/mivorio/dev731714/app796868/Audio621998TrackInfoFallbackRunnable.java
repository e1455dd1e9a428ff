package com.mivorio.dev731714.app796868;

final class Audio621998TrackInfoFallbackRunnable implements Runnable {
    final Audio621998 this$0;
    final AudioItem val$item;

    Audio621998TrackInfoFallbackRunnable(Audio621998 audio621998, AudioItem audioItem) {
        this.this$0 = audio621998;
        this.val$item = audioItem;
    }

    /**
     * All info fields except title and description are cleared before the dialog is shown, so nothing
     * from an earlier track remains in the shown dialog.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.infoTask = null;
        this.this$0.pendingItem = null;
        this.this$0.trackTitle = this.val$item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
