/*
 * Runs on the owner to show track details for an item using only its title and description,
 * clearing the other fields and any pending track-info request. It removes dialog 3, then shows
 * dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class Audio622044ShowTrackInfoRunnable implements Runnable {
    final Audio622044 owner;
    final AudioItem item;

    Audio622044ShowTrackInfoRunnable(Audio622044 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        // The scroll is reset so the details start at the top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
