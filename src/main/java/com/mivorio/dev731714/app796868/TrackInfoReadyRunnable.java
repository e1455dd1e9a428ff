/*
 * Closes dialog 3, clears the owner's current task and pending item, and opens dialog 2 showing
 * only the item's title and description. Artist, album, year and the shoutcast field are set to
 * empty strings, and the scroll is reset to 0.
 */
package com.mivorio.dev731714.app796868;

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
        owner.currentTask = null;
        // The pending item is cleared before the fields below are set.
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
