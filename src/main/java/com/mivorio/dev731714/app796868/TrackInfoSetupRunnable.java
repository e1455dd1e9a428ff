/*
 * Switches Audio621999 from fetching track info to showing only what the AudioItem holds. It
 * clears the pending task and item, takes the title and description from the item, blanks the
 * other fields, resets scrolling, then removes one dialog and shows another.
 */
package com.mivorio.dev731714.app796868;

final class TrackInfoSetupRunnable implements Runnable {
    final AudioItem item;
    final Audio621999 audio;

    TrackInfoSetupRunnable(Audio621999 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.gettingTrackInfoItem = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
