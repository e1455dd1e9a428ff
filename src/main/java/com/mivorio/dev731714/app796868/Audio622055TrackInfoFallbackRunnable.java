package com.mivorio.dev731714.app796868;

final class Audio622055TrackInfoFallbackRunnable implements Runnable {
    final /* synthetic */ Audio622055 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio622055TrackInfoFallbackRunnable(Audio622055 audio622055, AudioItem audioItem) {
        this.this$0 = audio622055;
        this.val$item = audioItem;
    }

    /**
     * This path has no track info: artist, album, year and Shoutcast are cleared, and only the
     * item's title and description are shown in dialog 2.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.metadataTask = null;
        this.this$0.pendingTrackItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
