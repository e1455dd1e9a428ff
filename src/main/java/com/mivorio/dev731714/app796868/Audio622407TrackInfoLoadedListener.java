/*
 * Fills Audio622407's track info fields for one item when its info arrives and then shows dialog
 * 2. The owner's access$5300, access$5100 and access$5500 run at fixed points around the field
 * updates.
 */
package com.mivorio.dev731714.app796868;

final class Audio622407TrackInfoLoadedListener implements com.mivorio.dev731714.app796868.TrackInfoListener {
    final Audio622407 owner;
    final AudioItem item;

    Audio622407TrackInfoLoadedListener(final Audio622407 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        com.mivorio.dev731714.app796868.Audio622407.access$5300(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // With null info, artist, album and year become empty strings, so the dialog still opens
        // with the item's own title and description.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        com.mivorio.dev731714.app796868.Audio622407.access$5100(this.owner);
        this.owner.showingTrackInfo = true;
        // Unlike the fallback runnable, access$5500 runs here after showingTrackInfo is set, not
        // right after access$5300.
        com.mivorio.dev731714.app796868.Audio622407.access$5500(this.owner);
        this.owner.showDialog(2);
    }
}
