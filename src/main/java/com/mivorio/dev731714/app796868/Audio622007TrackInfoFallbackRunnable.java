/*
 * Opens dialog 2 for one AudioItem without looked-up metadata. It clears infoLoadTask and
 * pendingItem, takes title and description from the item, blanks artist, album, year and
 * shoutcast, and resets infoScrollY to 0.
 */
package com.mivorio.dev731714.app796868;

final class Audio622007TrackInfoFallbackRunnable implements Runnable {
	final Audio622007 owner;
	final AudioItem item;

	Audio622007TrackInfoFallbackRunnable(Audio622007 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Close the loading dialog
		owner.removeDialog(3);
		owner.infoLoadTask = null;
		owner.pendingItem = null;

		owner.infoTitle = item.title;

		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";

		owner.infoShoutcast = "";

		owner.infoDescription = item.description;
		owner.infoScrollY = 0;

		owner.showingTrackInfo = true;
		// Show the track info dialog
		owner.showDialog(2);
	}
}
