/*
 * Handles metadata for Audio621991. It closes dialog 3, clears trackInfoTask, and fills title and
 * description from the bound item and artist, album and year from the metadata. It then resets
 * trackInfoScrollY, clears pendingTrack and opens dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class Audio621991TrackInfoLoadedListener
implements TrackInfoListener {
    final Audio621991 audio;
    final AudioItem item;

    Audio621991TrackInfoLoadedListener(Audio621991 audio621991, AudioItem audioItem) {
        this.audio = audio621991;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoUpdated(StreamMetadata trackInfo) {
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.trackInfoTitle = this.item.title;
        // With null metadata, the three metadata fields become empty strings, so the dialog shows
        // only what the item supplies.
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
        this.audio.trackInfoScrollY = 0;
        // The flag is set only after the scroll is reset.
        this.audio.showingTrackInfo = true;
        this.audio.pendingTrack = null;
        this.audio.showDialog(2);
    }
}
