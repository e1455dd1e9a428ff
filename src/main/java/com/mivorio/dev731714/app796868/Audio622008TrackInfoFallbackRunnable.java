/*
 * Shows dialog 2 for one AudioItem when no metadata is used. It removes dialog 3, clears loadTask
 * and pendingItem, and sets title and description from the item. It empties artist, album, year
 * and shoutcast, resets trackInfoScrollY and sets showingTrackInfo.
 */
package com.mivorio.dev731714.app796868;

final class Audio622008TrackInfoFallbackRunnable implements Runnable {
    final Audio622008 owner;
    final AudioItem item;

    Audio622008TrackInfoFallbackRunnable(Audio622008 owner, AudioItem track) {
        this.owner = owner;
        this.item = track;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.loadTask = null;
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
