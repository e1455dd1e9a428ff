package com.mivorio.dev731714.app796868;

final class Audio622056$18
        implements Runnable {
    final Audio622056 owner;
    final AudioItem item;

    Audio622056$18(Audio622056 activity, AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        // Unlike the info-loaded path, the display is refreshed before the fields are filled and
        // before showingTrackInfo is set.
        owner.refreshTrackInfoDisplay();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
