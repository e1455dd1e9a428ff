package com.mivorio.dev731714.app796868;

final class Audio621984TrackInfoLoadedListener implements TrackInfoListener {
    final Audio621984 this$0;
    final AudioItem val$audioItem;
    
    Audio621984TrackInfoLoadedListener(Audio621984 p1, AudioItem p2) {
        this$0 = p1;
        val$audioItem = p2;
    }
    
    @Override
    public final void onTrackInfoLoaded(TrackInfo pTracks) {
        // Orientation is restored and then locked again around showing dialog 2. Without track
        // info, artist, album and year are cleared so values from an earlier track are not shown.
        this$0.removeDialog(3);
        this$0.restoreOrientation();
        this$0.trackInfoTitle = val$audioItem.title;
        if (pTracks != null) {
            this$0.trackInfoArtist = pTracks.artist;
            this$0.trackInfoAlbum = pTracks.album;
            this$0.trackInfoYear = pTracks.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$audioItem.description;
        this$0.prepareTrackInfoDialog();
        this$0.showingTrackInfo = true;
        this$0.lockOrientation();
        this$0.showDialog(2);
    }
}
