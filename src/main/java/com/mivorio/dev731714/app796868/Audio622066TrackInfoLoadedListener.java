package com.mivorio.dev731714.app796868;

final class Audio622066TrackInfoLoadedListener implements TrackInfoListener {
    final Audio622066 this$0;
    final AudioItem val$item;

    Audio622066TrackInfoLoadedListener(Audio622066 audio622066, AudioItem audioItem) {
        this.this$0 = audio622066;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before the track fields are filled and dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.trackTitle = this.val$item.title;
        // A null info still shows dialog 2, with artist, album and year set to empty strings.
        if (info != null) {
            this.this$0.trackArtist = info.artist;
            this.this$0.trackAlbum = info.album;
            this.this$0.trackYear = info.year;
        } else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        this.this$0.updateTrackViews();
        // The flag is set after the views are updated and before the playback views are reset.
        this.this$0.showingTrackInfo = true;
        this.this$0.resetPlaybackViews();
        this.this$0.showDialog(2);
    }
}
