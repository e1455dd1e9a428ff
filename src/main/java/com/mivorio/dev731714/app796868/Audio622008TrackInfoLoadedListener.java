/*
 * Applies a StreamMetadata result for one AudioItem to an Audio622008. It removes dialog 3, clears
 * loadTask, fills the trackInfo fields, resets trackInfoScrollY, sets showingTrackInfo, clears
 * pendingItem and shows dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class Audio622008TrackInfoLoadedListener
implements TrackInfoListener {
    final Audio622008 owner;
    final AudioItem item;

    Audio622008TrackInfoLoadedListener(Audio622008 owner, AudioItem track) {
        this.owner = owner;
        this.item = track;
    }

    @Override
    public final void onTrackInfoUpdated(StreamMetadata trackinfo) {
        owner.removeDialog(3);
        owner.loadTask = null;
        owner.trackInfoTitle = item.title;
        // When the result is null, artist, album and year become empty strings, so no value from
        // an earlier track is left.
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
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
