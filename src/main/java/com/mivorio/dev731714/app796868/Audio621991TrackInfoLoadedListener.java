package com.mivorio.dev731714.app796868;

/**
 * Fills the track info fields for one item and shows dialog 2 in place of dialog 3.
 */
final class Audio621991TrackInfoLoadedListener
implements TrackInfoListener {
    final /* synthetic */ Audio621991 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio621991TrackInfoLoadedListener(Audio621991 audio621991, AudioItem audioItem) {
        this.this$0 = audio621991;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfoUpdated(StreamMetadata trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result clears artist, album and year to empty strings, so earlier values don't
        // linger.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        // The flag is set only after the scroll is reset.
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingTrack = null;
        this.this$0.showDialog(2);
    }
}
