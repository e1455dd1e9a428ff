/*
 * Handles a TrackInfo result for Audio622012. It removes dialog 3, clears the loading state, and
 * copies the item's name and description plus the result's artist, album and genre into the owner.
 * It then marks trackInfoLoaded and shows dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class Audio622012TrackInfoLoadedListener implements TrackInfoListener {
    final Audio622012 owner;
    final AudioItem item;

    Audio622012TrackInfoLoadedListener(Audio622012 audio622012, AudioItem audioItem) {
        this.owner = audio622012;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audio622012.clearLoadingState(owner);
        owner.itemName = this.item.name;

        // A null result blanks artist, album and genre instead of failing, and notes is cleared in
        // both cases.
        if (trackInfo != null) {
            owner.artist = trackInfo.artist;
            owner.album = trackInfo.album;
            owner.genre = trackInfo.genre;
        } else {
            owner.artist = "";
            owner.album = "";
            owner.genre = "";
        }
        owner.notes = "";
        owner.itemDescription = this.item.description;
        Audio622012.refreshTrackFields(owner);
        owner.trackInfoLoaded = true;
        Audio622012.refreshDialogs(owner);
        owner.showDialog(2);
    }
}
