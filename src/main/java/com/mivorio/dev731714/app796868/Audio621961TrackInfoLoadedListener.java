/*
 * When track info arrives, removes dialog 3, clears the pending task and item, copies the item's
 * and metadata's fields into Audio621961's track-info fields, then shows dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class Audio621961TrackInfoLoadedListener implements TrackInfoListener {

    final Audio621961 audio;
    final AudioItem item;

    Audio621961TrackInfoLoadedListener(Audio621961 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoUpdated(StreamMetadata trackInfo) {
        audio.removeDialog(3);
        audio.metadataTask = null;
        audio.trackInfoTitle = item.title;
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
        // The scroll position is reset so each newly shown item starts at the top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.gettingTrackInfoItem = null;
        audio.showDialog(2);
    }
}
