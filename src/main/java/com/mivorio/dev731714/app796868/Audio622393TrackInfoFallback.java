package com.mivorio.dev731714.app796868;

/**
 * Sets the same fields as Audio622393TrackInfoCallback with a null trackInfo, but the pending item
 * is cleared before the fields are set rather than after.
 */
final class Audio622393TrackInfoFallback implements Runnable {
    final AudioItem item;
    final Audio622393 owner;

    Audio622393TrackInfoFallback(Audio622393 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        owner.metadataTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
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
