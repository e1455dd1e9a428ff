/*
 * Builds the track-info dialog for an AudioItem that has no downloaded details: after dialog 3 is
 * removed and the activity's access methods run, only the title and description come from the
 * item.
 */
package com.mivorio.dev731714.app796868;

final class Audio622085TrackInfoFallbackRunnable implements Runnable {
    final Audio622085 audio;
    final AudioItem item;
    
    Audio622085TrackInfoFallbackRunnable(final Audio622085 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio622085.access$5300(this.audio);
        Audio622085.access$5500(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        // Artist, album and year are blanked so that values from an earlier item do not show.
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio622085.access$5100(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
