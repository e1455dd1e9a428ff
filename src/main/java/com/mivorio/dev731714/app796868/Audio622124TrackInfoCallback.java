/*
 * Lookup callback bound to one AudioItem. It closes dialog 3, clears the owner's current task, and
 * fills the track info fields from the item and the result. It then resets the scroll offset and
 * pending item and opens dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class Audio622124TrackInfoCallback implements TrackInfoListener {
    Audio622124TrackInfoCallback(Audio622124 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoUpdated(final StreamMetadata track) {
        // Dialog 3 is removed before dialog 2 is shown. A null track still shows the dialog, with
        // blank artist, album and year.
        owner.removeDialog(3);
        owner.currentTask = null;
        owner.trackInfoTitle = item.title;
        if (track != null) {
            owner.trackInfoArtist = track.artist;
            owner.trackInfoAlbum = track.album;
            owner.trackInfoYear = track.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The scroll offset is set to 0 for every track shown, whatever the previous value was.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // pendingInfoItem is cleared after the fields are filled, whereas the fallback clears it
        // before filling them.
        owner.pendingInfoItem = null;
        owner.showDialog(2);
    }

    private final Audio622124 owner;
    private final AudioItem item;
}
