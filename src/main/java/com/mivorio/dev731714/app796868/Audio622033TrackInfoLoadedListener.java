/*
 * Fills Audio622033's track-info fields for the captured item once track info arrives, then shows
 * dialog 2. Title and description always come from the item itself.
 */
package com.mivorio.dev731714.app796868;

final class Audio622033TrackInfoLoadedListener implements TrackInfoListener {

    final Audio622033 audio;
    final AudioItem item;

    Audio622033TrackInfoLoadedListener(Audio622033 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoUpdated(StreamMetadata trackInfo) {
        audio.removeDialog(3);
        audio.task = null;
        audio.trackInfoTitle = item.title;
        // A null trackInfo yields empty artist, album and year strings.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // mediaItem is cleared only after showingTrackInfo is set, the reverse of the fallback
        // runnable's order.
        audio.mediaItem = null;
        audio.showDialog(2);
    }
}
