package com.mivorio.dev731714.app796868;

final class Audio623394TrackInfoFallbackRunnable implements Runnable {
    final Audio623394 this$0;
    final AudioItem val$a;

    Audio623394TrackInfoFallbackRunnable(Audio623394 audio, AudioItem item) {
        this.this$0 = audio;
        val$a = item;
    }

    @Override
    public final void run() {
        // Opens dialog 2 with only the item's title and description.
        this.this$0.removeDialog(3);
        Audio623394.access$5300(this.this$0);
        Audio623394.access$5500(this.this$0);
        this.this$0.trackInfoTitle = val$a.title;
        // The other fields are cleared so no values from an earlier item remain.
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = val$a.description;
        Audio623394.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
