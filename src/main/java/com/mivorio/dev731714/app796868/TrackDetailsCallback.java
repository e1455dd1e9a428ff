/*
 * On a track-info result, closes dialog 3, clears the pending task and item, fills the owner's
 * info fields from the item and metadata, and opens dialog 2 scrolled to the top.
 */
package com.mivorio.dev731714.app796868;

final class TrackDetailsCallback implements TrackInfoListener {
	final Audio623402 owner;
	final AudioItem item;

	TrackDetailsCallback(Audio623402 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoUpdated(StreamMetadata details) {
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.infoTitle = item.title;
		if (details != null) {
			owner.infoArtist = details.artist;
			owner.infoAlbum = details.album;
			owner.infoYear = details.year;
		}
		else {
			// With no metadata the fields are blanked, so values from an earlier track are not
			// shown.
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";    			
		}
		owner.infoShoutcast = "";
		owner.infoDescription = item.description; 
		
		owner.infoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingItem = null;
		owner.showDialog(2);
	}	
}
