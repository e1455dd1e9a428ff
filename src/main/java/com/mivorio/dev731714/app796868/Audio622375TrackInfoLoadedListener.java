/*
 * When track info arrives, removes dialog 3 and clears trackInfoTask. It fills the track fields
 * from the item and the result, resets the scroll and sets trackInfoShowing. It then clears
 * pendingTrackItem just before showing dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class Audio622375TrackInfoLoadedListener implements TrackInfoListener {

    Audio622375TrackInfoLoadedListener(final Audio622375 audio, final AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoUpdated(StreamMetadata trackinfo) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackTitle = item.title;
        // A null result sets artist, album and year to empty strings, so nothing from the previous
        // track carries over.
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
        owner.trackInfoShowing = true;
        owner.pendingTrackItem = null;
        owner.showDialog(2);
    }

    private final AudioItem item;
    final Audio622375 owner;
}
