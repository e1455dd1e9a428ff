package com.mivorio.dev731714.app796868;

final class Audio622136TrackInfoFallbackRunnable implements Runnable {
    final Audio622136 this$0;
    final AudioItem val$item;

    Audio622136TrackInfoFallbackRunnable(Audio622136 this$0, AudioItem audioitem) {
        super();
        this.this$0 = this$0;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.clearTrackInfoCache();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.prepareTrackInfoView();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
