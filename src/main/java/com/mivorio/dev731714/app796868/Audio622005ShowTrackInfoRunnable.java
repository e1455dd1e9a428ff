/*
 * Opens dialog 2 for one AudioItem with only its title and description. It removes dialog 3, calls
 * dismissProgressDialog and refreshViews, and blanks artist, album, genre and details. It then
 * calls setDialogData and sets trackInfoReady before showDialog(2).
 */
package com.mivorio.dev731714.app796868;

final class Audio622005ShowTrackInfoRunnable implements Runnable {

    Audio622005ShowTrackInfoRunnable(Audio622005 activity, AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.dismissProgressDialog();
        owner.refreshViews();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackDetails = "";
        owner.trackDescription = item.description;
        owner.setDialogData();
        owner.trackInfoReady = true;
        owner.showDialog(2);
    }

    final Audio622005 owner;
    final AudioItem item;

}
