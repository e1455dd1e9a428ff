/*
 * Opens dialog 2 for one item without loaded track info. Dialog 3 is removed and the owner's
 * access$5300 and access$5500 run; the fields then take the item's title and description, and the
 * other four are left empty.
 */
package com.mivorio.dev731714.app796868;

final class Audio622407TrackInfoFallbackRunnable implements Runnable {
    final Audio622407 owner;
    final AudioItem item;

    Audio622407TrackInfoFallbackRunnable(final Audio622407 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        com.mivorio.dev731714.app796868.Audio622407.access$5300(this.owner);
        com.mivorio.dev731714.app796868.Audio622407.access$5500(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // access$5100 runs after the text fields are set and before showingTrackInfo is raised,
        // the same order the loaded listener uses.
        com.mivorio.dev731714.app796868.Audio622407.access$5100(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
