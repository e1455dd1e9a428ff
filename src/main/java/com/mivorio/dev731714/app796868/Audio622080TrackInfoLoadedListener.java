/*
 * Shows dialog 2 once a StreamMetadata result arrives. Dialog 3 is removed and infoTask cleared
 * first. The title and description come from the item, artist, album and year from the result, and
 * shoutcast is always blank. trackInfoItem is cleared only after showingTrackInfo is set.
 */
package com.mivorio.dev731714.app796868;

final class Audio622080TrackInfoLoadedListener implements TrackInfoListener {
    final AudioItem item;
    final Audio622080 audio;

    Audio622080TrackInfoLoadedListener(Audio622080 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoUpdated(StreamMetadata trackInfo) {
        this.audio.removeDialog(3);
        this.audio.infoTask = null;
        this.audio.trackInfoTitle = this.item.title;
        // A null result gives an empty artist, album and year, just as the fallback runnable does.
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
        // The scroll is reset before the dialog is shown, so it opens at the top.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.trackInfoItem = null;
        this.audio.showDialog(2);
    }
}
