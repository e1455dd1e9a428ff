package com.mivorio.dev731714.app796868;

/**
 * Fallback that shows only the item's own title and description, with every metadata field blank.
 */
final class Audio622080TrackInfoFallbackRunnable implements Runnable {
    final AudioItem item;
    final Audio622080 audio;

    Audio622080TrackInfoFallbackRunnable(Audio622080 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // The pending item is cleared before the fields are filled. Otherwise this does the same as
        // a null track-info result.
        this.audio.removeDialog(3);
        this.audio.infoTask = null;
        this.audio.trackInfoItem = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
