/*
 * Fills the Audio621983 track info fields when metadata arrives and opens dialog 2. Title and
 * description come from the bound item, while artist, album and year come from the metadata.
 */
package com.mivorio.dev731714.app796868;

final class Audio621983TrackInfoCallback implements TrackInfoListener
{
	final Audio621983 audio;
	final AudioItem item;
	
    Audio621983TrackInfoCallback(final Audio621983 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfoUpdated(final StreamMetadata trackInfo) {
    	this.audio.removeDialog(3);
    	// The task reference is cleared once its result has arrived.
    	this.audio.currentInfoTask = null;
    	this.audio.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // rather than left from an earlier item.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        }
        else {
        	this.audio.trackInfoArtist = "";
        	this.audio.trackInfoAlbum = "";
        	this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.infoScrollY = 0;
        // showingTrackInfo is set before showDialog(2).
        this.audio.showingTrackInfo = true;
        this.audio.pendingItem = null;
        this.audio.showDialog(2);
    }
}
