package com.mivorio.dev731714.app796868;

/**
 * Handles arrival of track metadata. It closes dialog 3, clears the owner's activeTask and
 * pendingItem, and fills the owner's track fields from the item and the metadata, using blanks
 * when the metadata is null. It then resets the scroll position, sets showingTrackInfo and shows
 * dialog 2.
 */
final class TrackInfoCallback implements TrackInfoListener {
    final Audio621944 owner;
    final AudioItem item;

    TrackInfoCallback(Audio621944 audio621944, AudioItem audioItem) {
        this.owner = audio621944;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoUpdated(StreamMetadata trackInfo) {
        AudioItem audioItem = this.item;
        this.owner.removeDialog(3);
        this.owner.activeTask = null;
        owner.trackTitle = audioItem.title;
        // Artist, album and year come from the metadata, so a null result still shows the item's
        // title and description with these fields blank.
        if (trackInfo != null) {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackYear = trackInfo.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = audioItem.description;
        this.owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        this.owner.pendingItem = null;
        owner.showDialog(2);
    }
}
