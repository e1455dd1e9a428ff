/*
 * When track info for an item arrives, closes dialog 3 and clears the owner's pending task. It
 * then fills the owner's track-info fields from the item and the metadata, resets the scroll
 * position and opens dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class Audio621994TrackInfoLoadedListener implements TrackInfoListener {
    final Audio621994 owner;
    final AudioItem item;

    Audio621994TrackInfoLoadedListener(Audio621994 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onTrackInfoUpdated(StreamMetadata data) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = this.item.title;
        // Null metadata leaves artist, album and year as empty strings, so the dialog still opens
        // with the item's title and description.
        if (data != null) {
            owner.trackInfoArtist = data.artist;
            owner.trackInfoAlbum = data.album;
            owner.trackInfoYear = data.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        owner.trackInfoScrollY = 0;
        // Set before the pending item is cleared.
        owner.showingTrackInfo = true;
        owner.pendingTrackInfoItem = null;
        owner.showDialog(2);
    }
}
