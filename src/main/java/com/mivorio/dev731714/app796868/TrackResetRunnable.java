/*
 * Clears the pending task and item, then opens dialog 2 showing only the item's title and
 * description, with every metadata field blanked and the scroll position reset to the top.
 */
package com.mivorio.dev731714.app796868;

final class TrackResetRunnable implements Runnable {
	final Audio623402 owner;
	final AudioItem item;

	TrackResetRunnable(Audio623402 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.pendingItem = null;
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoShoutcast = "";
		owner.infoDescription = item.description; 
		owner.infoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
