package com.mivorio.dev731714.app796868;

final class Audio622055TrackInfoLoadedListener implements TrackInfoListener {
    final /* synthetic */ Audio622055 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio622055TrackInfoLoadedListener(Audio622055 outerClass, AudioItem val) {
        this.this$0 = outerClass;
        this.val$item = val;
    }

    @Override
    public final void onTrackInfoUpdated(StreamMetadata info) {

        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.metadataTask = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        }
         else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared on this path.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        // showingTrackInfo is set before dialog 2 is shown.
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingTrackItem = null;
        this.this$0.showDialog(2);
    }
}
