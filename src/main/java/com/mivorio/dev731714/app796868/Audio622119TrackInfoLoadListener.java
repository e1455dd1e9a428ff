/*
 * Callback that, when track info arrives, closes the owner's dialog 3 and drops its metadata task
 * and pending item. It copies the item's title and description, plus the artist, album and year
 * from the info, into the owner's fields, then opens dialog 2.
 */
package com.mivorio.dev731714.app796868;

/**
 * Listener for track info loads.
 * 
 */
final class Audio622119TrackInfoLoadListener implements TrackInfoListener {
    final Audio622119 owner;
    final AudioItem item;
    
    Audio622119TrackInfoLoadListener(Audio622119 owner, AudioItem item) {
	this.owner = owner;
	this.item = item;
    }
    
    @Override
    public final void onTrackInfoUpdated(StreamMetadata trackInfo) {
	owner.removeDialog(3);
	owner.metadataTask = null;
	owner.trackInfoTitle = item.title;
	
	// A null trackInfo still shows the dialog, with artist, album and year blank, just as the
	// fallback runnable does.
	if (trackInfo != null) {
	    owner.trackInfoArtist = trackInfo.artist;
	    owner.trackInfoAlbum = trackInfo.album;
	    owner.trackInfoYear = trackInfo.year;
	} else {
	    owner.trackInfoArtist = "";
	    owner.trackInfoAlbum = "";
	    owner.trackInfoYear = "";
	}
	
	owner.trackInfoShoutcast = "";
	owner.trackInfoDescription = item.description;			
	
	owner.trackInfoScrollY = 0;
                
	owner.showingTrackInfo = true;
                
	// Reset track title and album art
	owner.pendingItem = null;
	
	owner.showDialog(2);
    }
}
