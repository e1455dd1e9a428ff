package com.mivorio.dev731714.app796868;

final class Audio622001TrackInfoLoadedListener implements TrackInfoListener {
    final Audio622001 audio;
    final AudioItem item;

    Audio622001TrackInfoLoadedListener(final Audio622001 audio, final AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override // com.mivorio.dev731714.app796868.TrackInfoListener
    public final void onTrackInfoUpdated(final StreamMetadata info) {
        // Fields are set before showDialog(2) so the views read the new values. A null
        // info gives empty artist, album and year, never null. The Shoutcast field is always
        // cleared.
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.trackInfoTitle = this.item.title;
        if (info != null) {
            this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            this.audio.trackInfoYear = info.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.trackInfoItem = null;
        this.audio.showDialog(2);
    }
}
