package com.mivorio.dev731714.app796868;

/**
 * Runnable that shows track info without metadata. It closes dialog 3, clears the owner's
 * activeTask and pendingItem, and fills the title and description from the item, leaving artist,
 * album, year and shoutcast blank.
 */
final class TrackInfoFallback implements Runnable {
    final Audio621944 owner;
    final AudioItem item;

    TrackInfoFallback(Audio621944 audio621944, AudioItem audioItem) {
        this.owner = audio621944;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.activeTask = null;
        this.owner.pendingItem = null;
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        this.owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // All track fields and the reset scroll position are set before dialog 2 is requested.
        owner.showDialog(2);
    }
}
