/*
 * Shows dialog 2 for an item without fetched details. The name and description come from the
 * AudioItem, and artist, album, genre and notes are set to empty strings.
 */
package com.mivorio.dev731714.app796868;

final class Audio622012TrackInfoFallbackRunnable implements Runnable {
    final Audio622012 owner;
    final AudioItem item;

    Audio622012TrackInfoFallbackRunnable(Audio622012 audio622012, AudioItem audioItem) {
        this.owner = audio622012;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio622012.clearLoadingState(this.owner);
        // refreshDialogs runs here before the fields are filled, whereas the loaded listener calls
        // it after them.
        Audio622012.refreshDialogs(this.owner);
        this.owner.itemName = this.item.name;
        this.owner.artist = "";
        this.owner.album = "";
        this.owner.genre = "";
        this.owner.notes = "";
        this.owner.itemDescription = this.item.description;
        Audio622012.refreshTrackFields(this.owner);
        this.owner.trackInfoLoaded = true;
        this.owner.showDialog(2);
    }
}
