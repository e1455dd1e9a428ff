/*
 * Fills Audio623394's track info fields for one item when info arrives, then shows dialog 2.
 * access$5300 runs before the fields are set, and access$5100 and access$5500 run after.
 */
package com.mivorio.dev731714.app796868;

final class Audio623394TrackInfoLoadedListener implements TrackInfoListener {
    final Audio623394 audio;
    final AudioItem item;

    Audio623394TrackInfoLoadedListener(Audio623394 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.audio.removeDialog(3);
        Audio623394.access$5300(this.audio);
        this.audio.trackInfoTitle = item.title;
        // A null info leaves artist, album and year as empty strings.
        if (info != null) {
            this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            this.audio.trackInfoYear = info.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = item.description;
        Audio623394.access$5100(this.audio);
        this.audio.showingTrackInfo = true;
        // access$5500 comes after showingTrackInfo here, but right after access$5300 in the
        // fallback runnable.
        Audio623394.access$5500(this.audio);
        this.audio.showDialog(2);
    }
}
