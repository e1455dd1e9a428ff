/*
 * Opens dialog 2 for an Audio621991 item when no metadata is available. Dialog 3 closes and
 * trackInfoTask is dropped. Title and description come from the item, while artist, album, year
 * and shoutcast are left blank.
 */
package com.mivorio.dev731714.app796868;

final class Audio621991TrackInfoFallbackRunnable
implements Runnable {
    final Audio621991 audio;
    final AudioItem item;

    Audio621991TrackInfoFallbackRunnable(Audio621991 audio621991, AudioItem audioItem) {
        this.audio = audio621991;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Dropping the task reference here matches what the loaded listener does when metadata
        // arrives.
        this.audio.trackInfoTask = null;
        // Clears the pending track before filling fields, then resets the scroll and shows dialog 2.
        this.audio.pendingTrack = null;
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
