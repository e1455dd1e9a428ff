/*
 * Shows dialog 2 for an item with no fetched details: removes dialog 3, calls clearTrackInfo and
 * enableControls, takes title and description from the item and blanks artist, album, year and
 * shoutcast.
 */
package com.mivorio.dev731714.app796868;

final class Audio622020ShowTrackInfoTask implements Runnable {
    final AudioItem item;
    final Audio622020 audio;
    Audio622020ShowTrackInfoTask(Audio622020 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        // Here enableControls runs before the fields are set, while Audio622020TrackInfoCallback
        // calls it after them.
        audio.enableControls();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.addTrackInfoToDescription();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
