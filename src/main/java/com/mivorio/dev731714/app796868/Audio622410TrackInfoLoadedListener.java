/*
 * Handles arriving stream metadata for one item in Audio622410. It drops dialog 3 and the stored
 * infoTask, fills the track info fields from the item and the metadata, resets scroll to 0 and
 * shows dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class Audio622410TrackInfoLoadedListener implements TrackInfoListener
{
    final AudioItem item;
    final Audio622410 audio;

    Audio622410TrackInfoLoadedListener(final Audio622410 audio, final AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoUpdated(final StreamMetadata trackInfo)
    {
        this.audio.removeDialog(3);
        this.audio.infoTask = null;
        this.audio.trackInfoTitle = this.item.title;
        // Null metadata gives empty artist, album and year strings; the title and description come
        // from the item either way.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        // pendingItem is cleared only after showingTrackInfo is set, right before showDialog(2).
        this.audio.pendingItem = null;
        this.audio.showDialog(2);
    }
}
