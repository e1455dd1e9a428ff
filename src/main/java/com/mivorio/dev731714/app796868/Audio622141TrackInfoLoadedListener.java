/*
 * When track info arrives, removes dialog 3 and clears owner.currentTask. It copies title and
 * description from the item and artist, album and year from the result, and blanks the shoutcast
 * field. It then clears pendingItem and shows dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class Audio622141TrackInfoLoadedListener implements TrackInfoListener {
    final Audio622141 owner;
    final AudioItem item;

    Audio622141TrackInfoLoadedListener(Audio622141 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoUpdated(StreamMetadata trackinfo) {
        // The fields are filled before the scroll is reset and showDialog runs, so the view reads
        // this track's values.
        owner.removeDialog(3);
        owner.currentTask = null;
        owner.trackInfoTitle = item.title;
        // A null result gives empty strings for artist, album and year instead of leaving the
        // earlier track's values in place.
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
