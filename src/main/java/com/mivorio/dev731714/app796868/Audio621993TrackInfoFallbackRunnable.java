/*
 * Fallback for one item on Audio621993. It closes dialog 3, drops the lookup task and pending
 * item, fills the track-info fields from the item's title and description, and opens dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class Audio621993TrackInfoFallbackRunnable implements Runnable {
    final Audio621993 audio;
    final AudioItem item;

    Audio621993TrackInfoFallbackRunnable(Audio621993 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * This is the same display path as the track-info callback, with every metadata field blank.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.lookupTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Reset to 0, as in Audio621993TrackInfoLoadedListener, so every item shown starts at the
        // same offset.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
