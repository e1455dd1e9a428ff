/*
 * When track info arrives, closes dialog 3, fills the owner's track fields and opens dialog 2;
 * title and description come from the item, and artist, album and year come from the info.
 */
package com.mivorio.dev731714.app796868;

final class Audio623430TrackInfoLoadedListener implements TrackInfoListener {
    final Audio623430 owner;
    final AudioItem item;

    Audio623430TrackInfoLoadedListener(Audio623430 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoUpdated(StreamMetadata trackinfo) {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.trackTitle = item.title;
        // A null trackinfo still opens dialog 2, with artist, album and year blank.
        if (trackinfo != null) {
            owner.trackArtist = trackinfo.artist;
            owner.trackAlbum = trackinfo.album;
            owner.trackYear = trackinfo.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // Cleared after the fields are filled, whereas Audio623430TrackInfoFallbackRunnable clears
        // it before them.
        owner.trackInfoItem = null;
        owner.showDialog(2);
    }
}
