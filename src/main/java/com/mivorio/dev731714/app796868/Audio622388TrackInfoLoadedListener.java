/*
 * When track info arrives, removes dialog 3 and clears pendingInfoTask. It fills the track fields
 * from the item and the result, resets the scroll and sets showingTrackInfo. It then clears
 * pendingInfoItem and shows dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class Audio622388TrackInfoLoadedListener implements TrackInfoListener {

    Audio622388TrackInfoLoadedListener(Audio622388 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoUpdated(StreamMetadata trackinfo) {
        owner.removeDialog(3);
        owner.pendingInfoTask = null;
        owner.trackTitle = item.title;
        // With null info, artist, album and year are set to empty strings so dialog 2 shows no
        // stale values.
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
        owner.pendingInfoItem = null;
        owner.showDialog(2);
    }

    final Audio622388 owner;
    final AudioItem item;
}
