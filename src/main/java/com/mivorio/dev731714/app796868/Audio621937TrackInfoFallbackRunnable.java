package com.mivorio.dev731714.app796868;

final class Audio621937TrackInfoFallbackRunnable
implements Runnable {
    final Audio621937 this$0;
    final AudioItem val$item;

    Audio621937TrackInfoFallbackRunnable(Audio621937 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$item = audioItem;
    }

    /**
     * Shows the same dialog as when info arrives, but only the item's title and description are
     * filled in. The other fields are blanked.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio621937.access$5300(this.this$0);
        Audio621937.access$5500(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio621937.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
