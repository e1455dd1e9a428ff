package com.mivorio.dev731714.app796868;

final class Audio622056TrackInfoLoadedListener
        implements TrackInfoListener {
    final Audio622056 owner;
    final AudioItem item;

    Audio622056TrackInfoLoadedListener(Audio622056 activity, AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoUpdated(StreamMetadata trackInfo) {
        owner.removeDialog(3);
        owner.currentTask = null;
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
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        // Fields are filled after the task is cleared. A null trackInfo leaves artist, album
        // and year empty, and the shoutcast field is always cleared.
        owner.showDialog(2);
    }
}
