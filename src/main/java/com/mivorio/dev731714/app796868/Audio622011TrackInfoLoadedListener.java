/*
 * Fills Audio622011's track fields for one AudioItem when a TrackInfo result arrives, then shows
 * dialog 2. Title and description come from the item, while artist, album and genre come from the
 * result.
 */
package com.mivorio.dev731714.app796868;

final class Audio622011TrackInfoLoadedListener implements TrackInfoListener {

    final Audio622011 activity;

    final AudioItem audioItem;

    Audio622011TrackInfoLoadedListener(Audio622011 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio622011.cancelTrackInfoTask(this.activity);
        this.activity.trackTitle = this.audioItem.title;
        // A null result blanks artist, album and genre, and the comment field is emptied in both
        // cases.
        if (trackInfo != null) {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
            this.activity.trackGenre = trackInfo.genre;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackGenre = "";
        }
        this.activity.trackComment = "";
        this.activity.trackDescription = this.audioItem.description;
        Audio622011.updateTrackInfo(this.activity);
        this.activity.trackInfoShown = true;
        // prepareTrackInfoDialog runs only after every track field has been set.
        Audio622011.prepareTrackInfoDialog(this.activity);
        this.activity.showDialog(2);
    }
}
