/*
 * Shows the info dialog for an item that has no downloaded details. It closes dialog 3 and
 * rebuilds the footer view. Title and description come from the item, the other fields are
 * blanked, and then dialog 2 opens.
 */
package com.mivorio.dev731714.app796868;

final class Audio621982TrackInfoFallback implements Runnable {

	final Audio621982 owner;
	
	final AudioItem item;
	
	Audio621982TrackInfoFallback(final Audio621982 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	public final void run() {
		owner.removeDialog(3);
		owner.removeFooterViewInThread();
		owner.addFooterViewInThread();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.preparePlaintextInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
