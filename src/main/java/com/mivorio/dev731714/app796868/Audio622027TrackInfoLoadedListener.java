/*
 * Fills the owning Audio622027 screen's track-info fields for one AudioItem when track info
 * arrives, then removes dialog 3 and shows dialog 2. Title and description always come from the
 * item, while artist, album and year come from the StreamMetadata when it is non-null.
 */
package com.mivorio.dev731714.app796868;

final class Audio622027TrackInfoLoadedListener implements TrackInfoListener {
    final Audio622027 audio;
    final AudioItem item;

    Audio622027TrackInfoLoadedListener(Audio622027 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoUpdated(StreamMetadata trackInfo) {
        this.audio.removeDialog(3);
        this.audio.infoTask = null;
        this.audio.trackInfoTitle = this.item.title;
        // A null trackInfo leaves artist, album and year as empty strings rather than null.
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
        // Set before the pending item is cleared.
        this.audio.trackInfoShowing = true;
        this.audio.pendingItem = null;
        this.audio.showDialog(2);
    }
}
