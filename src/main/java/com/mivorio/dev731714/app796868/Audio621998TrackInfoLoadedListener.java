package com.mivorio.dev731714.app796868;

final class Audio621998TrackInfoLoadedListener implements TrackInfoListener {
    final Audio621998 this$0;
    final AudioItem val$item;

    Audio621998TrackInfoLoadedListener(Audio621998 audio621998, AudioItem audioItem) {
        this.this$0 = audio621998;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfoUpdated(StreamMetadata trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.infoTask = null;
        this.this$0.trackTitle = this.val$item.title;
        // Without track info, artist, album and year are cleared so values from an earlier track
        // do not show. Title and description always come from the item. The fields are set before
        // showDialog(2) reads them.
        if (trackInfo != null) {
            this.this$0.trackArtist = trackInfo.artist;
            this.this$0.trackAlbum = trackInfo.album;
            this.this$0.trackYear = trackInfo.year;
        } else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingItem = null;
        this.this$0.showDialog(2);
    }
}
