/*
 * Shows dialog 2 for an item with no lookup result. Only its title and description are filled;
 * artist, album, year and the shoutcast field are blanked.
 */
package com.mivorio.dev731714.app796868;

final class Audio621937TrackInfoFallbackRunnable
implements Runnable {
    final Audio621937 audio;
    final AudioItem item;

    Audio621937TrackInfoFallbackRunnable(Audio621937 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio621937.access$5300(this.audio);
        // Here access$5500 runs before the fields are set, while the loaded listener calls it
        // after them.
        Audio621937.access$5500(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio621937.access$5100(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
