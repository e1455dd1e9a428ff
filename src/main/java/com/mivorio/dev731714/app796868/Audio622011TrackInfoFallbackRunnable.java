package com.mivorio.dev731714.app796868;

final class Audio622011TrackInfoFallbackRunnable implements Runnable {

    final Audio622011 activity;

    final AudioItem audioItem;

    Audio622011TrackInfoFallbackRunnable(Audio622011 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        // This sets the same fields as the null trackInfo case in Audio622011TrackInfoLoadedListener. Here, though,
        // prepareTrackInfoDialog runs before the fields are assigned.
        this.activity.removeDialog(3);
        Audio622011.cancelTrackInfoTask(this.activity);
        Audio622011.prepareTrackInfoDialog(this.activity);
        this.activity.trackTitle = this.audioItem.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackGenre = "";
        this.activity.trackComment = "";
        this.activity.trackDescription = this.audioItem.description;
        Audio622011.updateTrackInfo(this.activity);
        this.activity.trackInfoShown = true;
        this.activity.showDialog(2);
    }
}
