package com.mivorio.dev731714.app796868;

final class Audio622371TrackInfoFallbackRunnable implements Runnable {
    final Audio622371 this$0;
    final AudioItem val$item;
    
    Audio622371TrackInfoFallbackRunnable(Audio622371 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.pendingItem = null;
        // This fills the same fields as a null track info result, with only title and description taken
        // from the item.
        this.this$0.trackTitle = this.val$item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        // Set before showDialog(2) so the dialog reads complete fields.
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
