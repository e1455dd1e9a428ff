package com.mivorio.dev731714.app796868;

final class Audio622056$17
        implements TrackInfoListener {
    final Audio622056 owner;
    final AudioItem item;

    Audio622056$17(Audio622056 activity, AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.refreshTrackInfoDisplay();
        // Fields are filled after resetTrackInfo so the reset does not clear them. A null
        // trackInfo leaves artist, album and year empty, and the shoutcast field is always
        // cleared.
        owner.showDialog(2);
    }
}
