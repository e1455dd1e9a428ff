/*
 * Fills Audio622020's track info fields from one AudioItem and a lookup result, then shows dialog
 * 2 after removing dialog 3; addTrackInfoToDescription runs once every field is set, and
 * enableControls runs just before the dialog opens.
 */
package com.mivorio.dev731714.app796868;

final class Audio622020TrackInfoCallback implements TrackInfoListener {
    final AudioItem item;
    final Audio622020 audio;

    Audio622020TrackInfoCallback(Audio622020 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        // A null trackInfo blanks artist, album and year so values from an earlier item do not
        // remain.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // Always blank, whatever trackInfo holds.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.addTrackInfoToDescription();
        this.audio.showingTrackInfo = true;
        this.audio.enableControls();
        this.audio.showDialog(2);
    }
}
