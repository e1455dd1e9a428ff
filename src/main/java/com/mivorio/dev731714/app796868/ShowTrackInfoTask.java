package com.mivorio.dev731714.app796868;

/**
 * Shows the info dialog with only the item's title and description and no loaded track details.
 */
final class ShowTrackInfoTask
implements Runnable {
    final Audio621994 owner;
    final AudioItem item;

    ShowTrackInfoTask(Audio621994 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        // Unlike Audio621994TrackInfoLoadedListener, this clears the pending item right after the
        // reset, before the new fields and showingTrackInfo are set.
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = this.item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
