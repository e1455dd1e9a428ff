package com.mivorio.dev731714.app796868;

final class Audio622072TrackInfoFallbackRunnable implements Runnable {

    final Audio622072 this$0;
    final AudioItem val$item;

    Audio622072TrackInfoFallbackRunnable( final Audio622072 this$0, AudioItem item ) {
        this.this$0 = this$0;
        val$item = item;
    }

    /**
     * Shows dialog 2 with only the item's title and description. The other fields are cleared so
     * that no values from an earlier track remain.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.loadTask = null;
        this$0.pendingTrackInfoItem = null;
        this$0.trackTitle = val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

}
