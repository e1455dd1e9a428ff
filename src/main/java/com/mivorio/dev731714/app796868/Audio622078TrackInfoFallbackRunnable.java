/*
 * Removes dialog 3 and clears pendingTask and pendingItem. It takes the title and description from
 * the item, leaves the other fields blank, resets the scroll and opens dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class Audio622078TrackInfoFallbackRunnable implements Runnable {
	final Audio622078	owner;
	final AudioItem		item;


	Audio622078TrackInfoFallbackRunnable (Audio622078 audio622078, AudioItem audioitem) {
		owner = audio622078;
		item = audioitem;
	}


	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.pendingTask = null;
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
