/*
 * Handles the case where no track info is available. Removes dialog 3 and clears pendingInfoTask
 * and pendingInfoItem. It fills trackTitle and trackDescription from the item with the other
 * fields empty. It resets the scroll to 0, sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class Audio622388TrackInfoFallbackRunnable implements Runnable {

    Audio622388TrackInfoFallbackRunnable(Audio622388 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.pendingInfoTask = null;
        owner.pendingInfoItem = null;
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

    final Audio622388 owner;
    final AudioItem item;
}
