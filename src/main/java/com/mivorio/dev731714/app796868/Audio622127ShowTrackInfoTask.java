/*
 * Runnable that closes dialog 3, clears the owner's current task and pending item, fills the
 * owner's track-info fields from the item alone with artist, album, year and shoutcast blank,
 * resets the scroll and opens dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class Audio622127ShowTrackInfoTask implements Runnable {
	final Audio622127 owner;
	final AudioItem item;

	Audio622127ShowTrackInfoTask(Audio622127 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);

		owner.currentTask = null;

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
