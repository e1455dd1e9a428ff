/*
 * When track info arrives, closes dialog 3 and clears the owner's current task and pending item.
 * It then copies the item's title and description, plus the metadata's artist, album and year,
 * into the owner's track-info fields and opens dialog 2 scrolled to the top.
 */
package com.mivorio.dev731714.app796868;

final class TrackInfoLoadListener implements TrackInfoListener {
    final Audio622048 owner;
    final AudioItem item;
    TrackInfoLoadListener(Audio622048 owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoUpdated(StreamMetadata info) {
        owner.removeDialog(3);
        owner.currentTask = null;
        owner.trackInfoTitle = item.title;
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(2);
    }
}
