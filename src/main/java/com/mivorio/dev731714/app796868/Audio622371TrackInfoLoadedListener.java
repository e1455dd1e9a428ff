package com.mivorio.dev731714.app796868;

final class Audio622371TrackInfoLoadedListener implements TrackInfoListener {
    final Audio622371 this$0;
    final AudioItem val$item;
    
    Audio622371TrackInfoLoadedListener(Audio622371 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }
    
    @Override
    public final void onTrackInfoUpdated(StreamMetadata info) {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.trackTitle = this.val$item.title;
        // A null result clears artist, album and year, so values from the previous track do not
        // carry over.
        if(info != null) {
            this.this$0.trackArtist = info.artist;
            this.this$0.trackAlbum = info.album;
            this.this$0.trackYear = info.year;
        }
        else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        // Set before showDialog(2), so the dialog sees the fields already filled.
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingItem = null;
        this.this$0.showDialog(2);
    }
}
