/*
 * Opens dialog 2 for an item when no track metadata is available. After dismissing dialog 3, it
 * clears task and mediaItem, fills title and description from the item and blanks the other
 * fields.
 */
package com.mivorio.dev731714.app796868;

final class Audio622033TrackInfoFallbackRunnable implements Runnable {
    final Audio622033 audio;
    final AudioItem item;

    Audio622033TrackInfoFallbackRunnable(Audio622033 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.task = null;
        audio.mediaItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The scroll offset restarts at 0.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
