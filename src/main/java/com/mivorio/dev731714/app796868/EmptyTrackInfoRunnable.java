/*
 * Shows track info for an item without any metadata. It fills only the title and description,
 * blanks the other fields, and clears the owner's current task and pending item before opening
 * dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class EmptyTrackInfoRunnable implements Runnable {

	final Audio622028 owner;
	final AudioItem    item;

	EmptyTrackInfoRunnable(final Audio622028 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);

		owner.currentTask = null;
		// Here the pending item is cleared before the showing flag is set, which is the opposite
		// order to the metadata callback.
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
};
