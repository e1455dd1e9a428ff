/*
 * When track metadata arrives for an item, removes dialog 3 and fills the owner's track-info
 * fields from the item and the metadata. It then marks track info as showing and opens dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class Audio622028TrackInfoCallback implements TrackInfoListener {
	final Audio622028 owner;
	final AudioItem item;
	
	Audio622028TrackInfoCallback(final Audio622028 owner, final    AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoUpdated(final    StreamMetadata info) {
		owner.removeDialog(3); // remove loading dialog
		
		owner.currentTask = null;
		
		owner.trackInfoTitle = item.title;
		
		// With no metadata, the artist, album and year fields are set to empty strings rather than
		// null.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";		
		}
		
		// Cleared on every update, whether or not metadata arrived.
		owner.trackInfoShoutcast = "";

		owner.trackInfoDescription = item.description;
		
		owner.trackInfoScrollY = 0;
		
		// The flag is set before the pending item is cleared.
		owner.showingTrackInfo = true;
		owner.pendingItem = null;
		owner.showDialog(2);
	}
};
