/*
 * On a metadata result, fills the activity's track-info fields from the item and the metadata,
 * clears the pending task and item, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class TrackInfoDialogListener implements TrackInfoListener {
    final Audio621940 activity;
    final AudioItem item;

    TrackInfoDialogListener(Audio621940 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoUpdated(StreamMetadata trackinfo) {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.title;
        // Null metadata still opens the dialog, with artist, album and year as empty strings.
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Scroll position is reset so the new info opens at the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTrackInfoItem = null;
        activity.showDialog(2);
    }
}
