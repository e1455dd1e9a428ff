package com.mivorio.dev731714.app796868;

/**
 * Replaces dialog 3 with edit dialog 2, prefilled from the item and the fetched info.
 */
final class TrackInfoCallback implements TrackInfoListener
{
	final Audio621983 audio;
	final AudioItem item;
	
    TrackInfoCallback(final Audio621983 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
    	this.audio.removeDialog(3);
    	Audio621983.access$5300(this.audio);
    	this.audio.editTitle = this.item.title;
        // A null trackInfo leaves artist, album and year empty.
        if (trackInfo != null) {
            this.audio.editArtist = trackInfo.artist;
            this.audio.editAlbum = trackInfo.album;
            this.audio.editYear = trackInfo.year;
        }
        else {
        	this.audio.editArtist = "";
        	this.audio.editAlbum = "";
        	this.audio.editYear = "";
        }
        this.audio.editExtra = "";
        this.audio.editDescription = this.item.description;
        Audio621983.access$5100(this.audio);
        // editDialogShown is set before showDialog(2).
        this.audio.editDialogShown = true;
        Audio621983.access$5500(this.audio);
        this.audio.showDialog(2);
    }
}
