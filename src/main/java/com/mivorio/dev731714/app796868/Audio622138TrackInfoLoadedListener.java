/*
 * Once metadata arrives, closes dialog 3 and fills the owner's track-info fields, taking title and
 * description from the AudioItem and artist, album and year from the StreamMetadata, then clears
 * pendingItem and shows dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class Audio622138TrackInfoLoadedListener implements TrackInfoListener {
    final Audio622138 owner;
    final AudioItem item;


    Audio622138TrackInfoLoadedListener(Audio622138 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public void onTrackInfoUpdated(StreamMetadata trackInfo) {
        owner.removeDialog(3);

        owner.metadataTask = null;
        owner.trackInfoTitle = item.title;
        // Null metadata leaves artist, album and year empty, the same as the fallback runnable.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared, whether or not metadata arrived.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(2);
    }
}
