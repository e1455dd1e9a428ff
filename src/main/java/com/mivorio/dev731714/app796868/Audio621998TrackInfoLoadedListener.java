package com.mivorio.dev731714.app796868;

final class Audio621998TrackInfoLoadedListener implements TrackInfoListener {
    final Audio621998 audio;
    final AudioItem item;

    Audio621998TrackInfoLoadedListener(Audio621998 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoUpdated(StreamMetadata trackInfo) {
        this.audio.removeDialog(3);
        this.audio.infoTask = null;
        this.audio.trackTitle = this.item.title;
        // Without track info, artist, album and year are cleared so values from an earlier track
        // do not show. Title and description always come from the item. The fields are set before
        // showDialog(2) reads them.
        if (trackInfo != null) {
            this.audio.trackArtist = trackInfo.artist;
            this.audio.trackAlbum = trackInfo.album;
            this.audio.trackYear = trackInfo.year;
        } else {
            this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
            this.audio.trackYear = "";
        }
        this.audio.trackShoutcast = "";
        this.audio.trackDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.pendingItem = null;
        this.audio.showDialog(2);
    }
}
