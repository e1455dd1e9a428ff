/*
 * Handles a TrackInfo callback by resetting the Audio622018 track dialog state, then filling title
 * and url from the AudioItem and artist, album and genre from the TrackInfo, then showing dialog
 * 2.
 */
package com.mivorio.dev731714.app796868;

final class TrackInfoReceiver implements TrackInfoListener {

    final Audio622018 audio;
    final AudioItem audioItem;

    TrackInfoReceiver(Audio622018 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        Audio622018.resetTrackDialog(audio);
        audio.trackTitle = audioItem.title;
        // A null trackInfo leaves artist, album and genre empty, as ResetTrackInfoRunnable does;
        // the comment is never taken from trackInfo.
        if (trackInfo != null) {
            audio.trackArtist = trackInfo.artist;
            audio.trackAlbum = trackInfo.album;
            audio.trackGenre = trackInfo.genre;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackGenre = "";
        }
        audio.trackComment = "";
        audio.trackUrl = audioItem.url;
        Audio622018.applyTrackInfo(audio);
        audio.trackInfoReady = true;
        Audio622018.prepareTrackDialog(audio);
        audio.showDialog(2);
    }
}
