/*
 * Fills Audio622085's track info fields from a result, with title and description from the stored
 * item and artist, album and year from info, then shows dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class Audio622085TrackInfoLoadedListener implements TrackInfoListener
{
    final Audio622085 audio;
    final AudioItem item;
    
    Audio622085TrackInfoLoadedListener(final Audio622085 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo info) {
        this.audio.removeDialog(3);
        // access$5300 runs before any field is written, and access$5500 runs only after
        // showingTrackInfo is true, just before showDialog(2).
        Audio622085.access$5300(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        // A null info gives empty strings for these three fields.
        if (info != null) {
            this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            this.audio.trackInfoYear = info.year;
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio622085.access$5100(this.audio);
        this.audio.showingTrackInfo = true;
        Audio622085.access$5500(this.audio);
        this.audio.showDialog(2);
    }
}
