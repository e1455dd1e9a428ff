package com.mivorio.dev731714.app796868;

final class Audio622072TrackInfoLoadedListener implements TrackInfoListener {

    final Audio622072 this$0;
    final AudioItem val$item;

    Audio622072TrackInfoLoadedListener( final Audio622072 this$0, AudioItem item ) {
        this.this$0 = this$0;
        val$item = item;
    }

    /**
     * Fills the track fields from the item and the info. A null info gives empty artist, album and
     * year instead of nulls. Dialog 3 is removed before dialog 2 is shown.
     */
    @Override
    public final void onTrackInfoUpdated(StreamMetadata trackinfo) {
        this$0.removeDialog(3);
        this$0.loadTask = null;
        this$0.trackTitle = val$item.title;
        if (trackinfo != null) {
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
            this$0.trackYear = trackinfo.year;
        } else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingTrackInfoItem = null;
        this$0.showDialog(2);
    }

}
