/*
 * Runnable that closes the owner's dialog 3 and opens dialog 2. It first clears the pending task
 * and item, and fills the track-info fields from the item alone: title and description are set,
 * the rest are emptied, and scroll is reset to 0.
 */
package com.mivorio.dev731714.app796868;

final class Audio622124TrackInfoFallback implements Runnable {
    Audio622124TrackInfoFallback(Audio622124 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.currentTask = null;
        owner.pendingInfoItem = null;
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

    private final Audio622124 owner;
    private final AudioItem item;
}
