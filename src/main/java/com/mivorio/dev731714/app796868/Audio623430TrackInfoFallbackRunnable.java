/*
 * Opens dialog 2 with only the item's title and description after closing dialog 3 and clearing
 * infoTask and trackInfoItem; artist, album, year and shoutcast are blank and the scroll position
 * goes back to 0.
 */
package com.mivorio.dev731714.app796868;

final class Audio623430TrackInfoFallbackRunnable implements Runnable {
    final Audio623430 owner;
    final AudioItem item;

    Audio623430TrackInfoFallbackRunnable(Audio623430 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.trackInfoItem = null;
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
