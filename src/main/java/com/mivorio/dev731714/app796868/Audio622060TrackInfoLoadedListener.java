/*
 * Turns a finished metadata lookup into dialog 2. It removes dialog 3, clears infoTask and
 * pendingItem, and copies the item's title and description into the owner, along with the
 * metadata's artist, album and year.
 */
package com.mivorio.dev731714.app796868;

final class Audio622060TrackInfoLoadedListener implements TrackInfoListener {

    final AudioItem item;
    final Audio622060 owner;

    Audio622060TrackInfoLoadedListener(Audio622060 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoUpdated(StreamMetadata trackinfo) {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.trackInfoTitle = item.title;
        // A null result is handled like Audio622060TrackInfoFallbackRunnable: the three metadata
        // fields become empty strings.
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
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
