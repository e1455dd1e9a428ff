package com.mivorio.dev731714.app796868;

final class Audio622085TrackInfoFallbackRunnable implements Runnable {
    final /* synthetic */ Audio622085 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Audio622085TrackInfoFallbackRunnable(final Audio622085 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    /**
     * Same as the track info listener with no lookup result: only title and description come from
     * the item, and every other field is cleared.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio622085.access$5300(this.this$0);
        Audio622085.access$5500(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio622085.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
