/*
 * Opens dialog 2 with only the item's title and description, setting the metadata fields to empty
 * strings and clearing the pending task and item, as TrackInfoDialogListener does when metadata is
 * null.
 */
package com.mivorio.dev731714.app796868;

final class TrackInfoFallbackRunnable implements Runnable {
    final Audio621940 activity;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio621940 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first so it is gone before dialog 2 opens.
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrackInfoItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        // The flag is set before showDialog, as in TrackInfoDialogListener.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
