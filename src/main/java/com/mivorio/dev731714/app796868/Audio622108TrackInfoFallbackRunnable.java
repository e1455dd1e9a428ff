/*
 * Opens dialog 2 for an AudioItem with no fetched details, after cancelTrackInfoRequest and
 * clearInfoDialog, taking the title and description from the item.
 */
package com.mivorio.dev731714.app796868;

final class Audio622108TrackInfoFallbackRunnable implements Runnable
{
    private final AudioItem item;
    private final Audio622108 activity;

    Audio622108TrackInfoFallbackRunnable(final Audio622108 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.cancelTrackInfoRequest();
        this.activity.clearInfoDialog();
        this.activity.infoItemTitle = this.item.title;
        this.activity.infoArtist = "";
        // infoTitle holds the fetched track title, separate from infoItemTitle, so it is blanked
        // along with artist, album and comment.
        this.activity.infoTitle = "";
        this.activity.infoAlbum = "";
        this.activity.infoComment = "";
        this.activity.infoItemDescription = this.item.description;
        this.activity.prepareInfoText();
        this.activity.showingInfo = true;
        this.activity.showDialog(2);
    }
}
