/*
 * Closes dialog 3, clears the owner's pending task and item, and fills its track-info fields from
 * the AudioItem alone, blanking artist, album, year and Shoutcast, then shows dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class Audio622138TrackInfoFallbackRunnable implements Runnable {
    final Audio622138 owner;
    final AudioItem item;

    Audio622138TrackInfoFallbackRunnable(Audio622138 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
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
