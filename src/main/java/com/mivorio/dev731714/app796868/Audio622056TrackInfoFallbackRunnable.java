package com.mivorio.dev731714.app796868;

final class Audio622056TrackInfoFallbackRunnable
        implements Runnable {
    final Audio622056 owner;
    final AudioItem item;

    Audio622056TrackInfoFallbackRunnable(Audio622056 activity, AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.currentTask = null;
        // Unlike the info-loaded path, the pending item is cleared before the fields are filled
        // and before showingTrackInfo is set.
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
