package com.mivorio.dev731714.app796868;

final class Audio622371$17 implements TrackInfoListener {
    final Audio622371 this$0;
    final AudioItem val$item;
    
    Audio622371$17(Audio622371 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.this$0.removeDialog(3);
        Audio622371.access$5300(this.this$0);
        this.this$0.trackTitle = this.val$item.title;
        // A null result clears artist, album and genre, so values from the previous track do not
        // carry over.
        if(info != null) {
            this.this$0.trackArtist = info.artist;
            this.this$0.trackAlbum = info.album;
            this.this$0.trackGenre = info.genre;
        }
        else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackGenre = "";
        }
        this.this$0.trackComment = "";
        this.this$0.trackUrl = this.val$item.url;
        Audio622371.access$5100(this.this$0);
        // Set before showDialog(2), so the dialog sees the fields already filled.
        this.this$0.hasTrackInfo = true;
        Audio622371.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
