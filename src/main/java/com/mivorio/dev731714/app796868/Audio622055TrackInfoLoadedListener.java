/*
 * Fills the track info fields of Audio622055 for the captured AudioItem once metadata arrives,
 * then shows dialog 2. Title and description always come from the item; artist, album and year
 * come from the metadata.
 */
package com.mivorio.dev731714.app796868;

final class Audio622055TrackInfoLoadedListener implements TrackInfoListener {
    final Audio622055 audio;
    final AudioItem item;

    Audio622055TrackInfoLoadedListener(Audio622055 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoUpdated(StreamMetadata info) {

        // Dialog 3 is removed before dialog 2 is shown.
        this.audio.removeDialog(3);
        this.audio.metadataTask = null;
        this.audio.trackInfoTitle = this.item.title;
        // A null info blanks artist, album and year, so values from an earlier track do not remain
        // in dialog 2.
        if (info != null) {
            this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            this.audio.trackInfoYear = info.year;
        }
         else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared on this path.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        // showingTrackInfo is set before dialog 2 is shown.
        this.audio.showingTrackInfo = true;
        // pendingTrackItem is cleared here after the fields are filled, whereas
        // Audio622055TrackInfoFallbackRunnable clears it before filling them.
        this.audio.pendingTrackItem = null;
        this.audio.showDialog(2);
    }
}
