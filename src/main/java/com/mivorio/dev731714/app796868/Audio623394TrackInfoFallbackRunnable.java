/*
 * Shows dialog 2 for one item with no loaded info. After dialog 3 is removed, access$5300 and
 * access$5500 run on the Audio623394, and the fields take the item's title and description with
 * the other four left empty. access$5100 runs before showingTrackInfo is set.
 */
package com.mivorio.dev731714.app796868;

final class Audio623394TrackInfoFallbackRunnable implements Runnable {
    final Audio623394 audio;
    final AudioItem item;

    Audio623394TrackInfoFallbackRunnable(Audio623394 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio623394.access$5300(this.audio);
        Audio623394.access$5500(this.audio);
        this.audio.trackInfoTitle = item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = item.description;
        Audio623394.access$5100(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
