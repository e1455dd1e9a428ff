/*
 * Fills the owner's track-info fields for an item with no downloaded details and opens dialog 2.
 * The steps match the loaded listener when its result is null.
 */
package com.mivorio.dev731714.app796868;

final class Audio622141TrackInfoFallbackRunnable implements Runnable {
    final Audio622141 owner;
    final AudioItem item;

    Audio622141TrackInfoFallbackRunnable(Audio622141 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // This clears currentTask and pendingItem before any field is set, while the loaded
        // listener clears pendingItem just before showDialog(2).
        owner.currentTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        // Used when no track info is available. Only the item's title and description are shown.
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
