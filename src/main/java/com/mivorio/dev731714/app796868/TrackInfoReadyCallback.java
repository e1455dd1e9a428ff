/*
 * Listener that clears the pending track-info task and fills the owner's track-info fields from
 * the item's title and description. It adds artist, album and year from the metadata, then
 * replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class TrackInfoReadyCallback implements TrackInfoListener {
    final Audio622044 owner;
    final AudioItem item;

    TrackInfoReadyCallback(Audio622044 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoUpdated(StreamMetadata trackInfo) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;

        owner.trackInfoTitle = item.title;
        // Null metadata sets empty strings, so values from a previously shown track are not
        // carried over.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // This listener always clears the Shoutcast field, whatever the metadata holds.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrackInfoItem = null;
        owner.showDialog(2);
    }
}
