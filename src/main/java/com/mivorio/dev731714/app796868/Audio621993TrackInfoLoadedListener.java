/*
 * Fills the Audio621993 track info fields from metadata and the bound item, and opens dialog 2 in
 * place of dialog 3 after clearing lookupTask. The scroll is reset to 0 and pendingItem is cleared
 * before the dialog shows.
 */
package com.mivorio.dev731714.app796868;

final class Audio621993TrackInfoLoadedListener implements TrackInfoListener {
    final Audio621993 audio;
    final AudioItem item;

    Audio621993TrackInfoLoadedListener(Audio621993 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoUpdated(StreamMetadata info) {
        audio.removeDialog(3);
        audio.lookupTask = null;
        audio.trackInfoTitle = item.title;
        // Null info leaves artist, album and year as empty strings rather than an earlier item's
        // values.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingItem = null;
        audio.showDialog(2);
    }
}
