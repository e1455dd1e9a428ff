package com.mivorio.dev731714.app796868;

final class TrackInfoLoadedListener implements TrackInfoListener {
    final Audio621994 owner;
    final AudioItem item;

    TrackInfoLoadedListener(Audio621994 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Null data still opens the info dialog, with the item's title and description and empty
     * artist, album and year.
     */
    @Override
    public void onTrackInfoLoaded(TrackInfo data) {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = this.item.title;
        if (data != null) {
            owner.trackInfoArtist = data.artist;
            owner.trackInfoAlbum = data.album;
            owner.trackInfoYear = data.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        owner.refreshTrackInfoViews();
        // Set before notifyTrackInfoChanged so listeners already see the dialog as showing.
        owner.showingTrackInfo = true;
        owner.notifyTrackInfoChanged();
        owner.showDialog(2);
    }
}
