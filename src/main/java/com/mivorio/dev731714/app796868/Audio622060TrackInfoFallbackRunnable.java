/*
 * Opens dialog 2 for an item with no fetched metadata. It removes dialog 3, clears the owner's
 * infoTask and pendingItem, and sets the track-info fields from the item's title and description.
 */
package com.mivorio.dev731714.app796868;

final class Audio622060TrackInfoFallbackRunnable implements Runnable {

    final AudioItem item;
    final Audio622060 owner;

    Audio622060TrackInfoFallbackRunnable(Audio622060 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        // These are blanked so that no values from an earlier track remain.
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
