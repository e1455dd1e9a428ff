/*
 * Clears the track dialog state on an Audio622018, fills it from the AudioItem's title and url
 * with artist, album, genre and comment left empty, and then shows dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class ResetTrackInfoRunnable implements Runnable {

    final Audio622018 audio;
    final AudioItem audioItem;

    ResetTrackInfoRunnable(Audio622018 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio622018.resetTrackDialog(audio);
        Audio622018.prepareTrackDialog(audio);
        audio.trackTitle = audioItem.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackGenre = "";
        audio.trackComment = "";
        audio.trackUrl = audioItem.url;
        Audio622018.applyTrackInfo(audio);
        // Set before showDialog(2), so the flag is already true when that dialog is shown.
        audio.trackInfoReady = true;
        audio.showDialog(2);
    }
}
