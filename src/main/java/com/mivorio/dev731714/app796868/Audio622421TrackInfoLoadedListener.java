/*
 * When metadata for one item arrives, fills the Audio622421 track info fields from the item and
 * the metadata. It then resets scroll to 0, marks showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class Audio622421TrackInfoLoadedListener implements TrackInfoListener {
    
    final Audio622421 activity;
    private final AudioItem item;

    Audio622421TrackInfoLoadedListener(Audio622421 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoUpdated(StreamMetadata info) {
        // Dialog 3 and the running task are dropped before dialog 2 is shown.
        this.activity.removeDialog(3);
        this.activity.pendingTrackTask = null;
        this.activity.trackInfoTitle = this.item.title;
        // With null info, artist, album and year are set to empty strings, so this path never
        // leaves those three fields null.
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        // pendingTrackItem is cleared here, after the fields are set, whereas the fallback
        // runnable clears it before them.
        this.activity.pendingTrackItem = null;
        this.activity.showDialog(2);
    }
}
