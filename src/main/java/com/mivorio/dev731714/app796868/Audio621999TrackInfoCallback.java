/*
 * Takes the result of one item's track info lookup and shows it in dialog 2 on audio. It fills
 * each trackInfo field, resets scroll to 0, and clears trackInfoTask and gettingTrackInfoItem.
 */
package com.mivorio.dev731714.app796868;

final class Audio621999TrackInfoCallback implements TrackInfoListener {
    final AudioItem item;
    final Audio621999 audio;

    Audio621999TrackInfoCallback(Audio621999 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoUpdated(StreamMetadata info) {
        // Dialog 3 is removed before the info dialog (2) is shown.
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.trackInfoTitle = this.item.title;
        // A null info blanks artist, album and year, so nothing from an earlier track stays in the
        // dialog.
        if (info != null) {
            this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            this.audio.trackInfoYear = info.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }

        // The Shoutcast field is always cleared here.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        // gettingTrackInfoItem is cleared only after every field is set, just before
        // showDialog(2).
        this.audio.gettingTrackInfoItem = null;
        this.audio.showDialog(2);
    }
}
