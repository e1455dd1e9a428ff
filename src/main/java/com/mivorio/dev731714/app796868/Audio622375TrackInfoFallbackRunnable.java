/*
 * Handles the case where no track info is available. Removes dialog 3 and clears trackInfoTask and
 * pendingTrackItem. It fills trackTitle and trackDescription from the item, with artist, album,
 * year and shoutcast empty. It resets the scroll to 0, sets trackInfoShowing and shows dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class Audio622375TrackInfoFallbackRunnable implements Runnable {

    final Audio622375 owner;
    private final AudioItem item;

    Audio622375TrackInfoFallbackRunnable(Audio622375 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        // Unlike the listener, the pending item is cleared here before the track fields are filled in.
        owner.pendingTrackItem = null;
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.trackInfoShowing = true;
        owner.showDialog(2);
    }
}
