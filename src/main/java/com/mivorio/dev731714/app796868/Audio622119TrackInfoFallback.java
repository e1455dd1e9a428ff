/*
 * Runnable that, when run, closes the owner's dialog 3, clears its metadata task and pending item,
 * and fills the track-info fields from the item alone, with artist, album, year and Shoutcast left
 * blank. It then opens dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class Audio622119TrackInfoFallback implements Runnable {
    final Audio622119 owner;
    final AudioItem item;
    
    Audio622119TrackInfoFallback(Audio622119 owner, AudioItem item) {
	this.owner = owner;
	this.item = item;
    }
    
    @Override
    public final void run() {
	owner.removeDialog(3);
	owner.metadataTask = null;
	owner.pendingItem = null;
	owner.trackInfoTitle = item.title;
	owner.trackInfoArtist = "";
	owner.trackInfoAlbum = "";
	owner.trackInfoYear = ""; 
	owner.trackInfoShoutcast = ""; 
	owner.trackInfoDescription = item.description;
	
	owner.trackInfoScrollY = 0;
	 
	owner.showingTrackInfo = true;
                
	owner.showDialog(2);
    }
}
