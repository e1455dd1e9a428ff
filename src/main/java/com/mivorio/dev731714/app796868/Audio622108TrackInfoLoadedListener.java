/*
 * Applies a track-info result for one AudioItem to Audio622108: the request is cancelled, the
 * fields are filled, the text is prepared and dialog 2 opens.
 */
package com.mivorio.dev731714.app796868;

final class Audio622108TrackInfoLoadedListener implements TrackInfoListener
{
    private final AudioItem item;
    private final Audio622108 activity;

    Audio622108TrackInfoLoadedListener(final Audio622108 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        this.activity.removeDialog(3);
        this.activity.cancelTrackInfoRequest();
        // The item's own title goes to infoItemTitle, while infoTitle below holds the title from
        // the result.
        this.activity.infoItemTitle = this.item.title;
        if (ti != null) {
            this.activity.infoArtist = ti.artist;
            this.activity.infoTitle = ti.title;
            this.activity.infoAlbum = ti.album;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoTitle = "";
            this.activity.infoAlbum = "";
        }
        this.activity.infoComment = "";
        this.activity.infoItemDescription = this.item.description;
        this.activity.prepareInfoText();
        this.activity.showingInfo = true;
        // clearInfoDialog comes after prepareInfoText here, while the fallback runnable calls it
        // before filling the fields.
        this.activity.clearInfoDialog();
        this.activity.showDialog(2);
    }
}
