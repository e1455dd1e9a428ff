/*
 * Shows dialog 2 for one item when no track info is available. It removes dialog 3, clears
 * pendingTrackTask and pendingTrackItem, and fills the fields from the item, leaving artist,
 * album, year and shoutcast empty.
 */
package com.mivorio.dev731714.app796868;

final class Audio622421TrackInfoFallbackRunnable implements Runnable {
    
    final Audio622421 activity;
    private final AudioItem item;

    Audio622421TrackInfoFallbackRunnable(Audio622421 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.pendingTrackTask = null;
        this.activity.pendingTrackItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        // showingTrackInfo is set before showDialog(2), so it is already true when the dialog is
        // shown.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
