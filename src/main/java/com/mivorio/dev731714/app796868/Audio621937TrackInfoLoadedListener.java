package com.mivorio.dev731714.app796868;

final class Audio621937TrackInfoLoadedListener
implements TrackInfoListener {
    final Audio621937 this$0;
    final AudioItem val$item;

    Audio621937TrackInfoLoadedListener(Audio621937 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$item = audioItem;
    }

    @Override
    public final void onInfoReceived(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audio621937.access$5300(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result still shows the dialog, with title and description from the item and blank
        // artist, album and year.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Always cleared, so nothing from an earlier track carries over.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio621937.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio621937.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
