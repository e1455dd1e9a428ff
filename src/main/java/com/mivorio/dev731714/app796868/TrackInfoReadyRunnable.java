package com.mivorio.dev731714.app796868;

/**
 * Shows track info built only from the item's title and description. All other fields are blank.
 */
final class TrackInfoReadyRunnable implements Runnable {
    final Audio622048 owner;
    final AudioItem item;

    TrackInfoReadyRunnable(Audio622048 owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.cancelWaitForTrackInfo();
        // The display is refreshed before the fields below are set, so it shows the values the
        // owner held beforehand.
        owner.refreshTrackInfoDisplay();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.cancelDisplayTrackInfoThread();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
