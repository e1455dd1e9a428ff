/*
 * Handles a finished lookup for Audio621937. Dialog 3 goes and access$5300 runs. The fields then
 * take the item's title and description and the result's artist, album and year. Next come
 * access$5100, showingTrackInfo and access$5500, and finally dialog 2 opens.
 */
package com.mivorio.dev731714.app796868;

final class Audio621937TrackInfoLoadedListener
implements TrackInfoListener {
    final Audio621937 audio;
    final AudioItem item;

    Audio621937TrackInfoLoadedListener(Audio621937 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onInfoReceived(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        Audio621937.access$5300(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        // A null result gives empty strings, so the previous track's tags are not shown.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio621937.access$5100(this.audio);
        this.audio.showingTrackInfo = true;
        Audio621937.access$5500(this.audio);
        this.audio.showDialog(2);
    }
}
