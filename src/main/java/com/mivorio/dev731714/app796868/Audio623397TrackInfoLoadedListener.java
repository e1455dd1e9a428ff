/*
 * When track info for one item arrives, removes dialog 3 and calls clearTrackInfoDialog on the
 * Audio623397. It then fills the track fields from the item and the info, calls
 * refreshTrackInfoText and shows dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class Audio623397TrackInfoLoadedListener implements TrackInfoListener {
    final Audio623397 audio;
    final AudioItem item;

    Audio623397TrackInfoLoadedListener(Audio623397 audio623397, AudioItem audioItem) {
        this.audio = audio623397;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.clearTrackInfoDialog();
        audio.trackTitle = item.title;
        // Null info gives empty artist, album and year strings, while the title and description
        // still come from the item.
        if (trackInfo != null) {
            audio.trackArtist = trackInfo.artist;
            audio.trackAlbum = trackInfo.album;
            audio.trackYear = trackInfo.year;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.trackDetails = "";
        audio.trackDescription = item.description;
        audio.refreshTrackInfoText();
        audio.trackInfoReady = true;
        // prepareTrackInfoDialog runs here after trackInfoReady is set, whereas the fallback
        // runnable calls it right after clearTrackInfoDialog.
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
