package com.mivorio.dev731714.app796868;

final class Audio623394TrackInfoLoadedListener implements TrackInfoListener {
    final Audio623394 this$0;
    final AudioItem val$a;

    Audio623394TrackInfoLoadedListener(Audio623394 audio, AudioItem item) {
        this.this$0 = audio;
        val$a = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 opens.
        this.this$0.removeDialog(3);
        Audio623394.access$5300(this.this$0);
        this.this$0.trackInfoTitle = val$a.title;
        // A null result clears artist, album and year so no values from an earlier track remain.
        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Always cleared, whatever the result.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = val$a.description;
        Audio623394.access$5100(this.this$0);
        // Set before showDialog so the dialog is built in track-info mode.
        this.this$0.showingTrackInfo = true;
        Audio623394.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
