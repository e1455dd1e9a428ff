/*
 * Shows track info built only from the item's own title and description: it closes dialog 3,
 * clears the pending load and item, blanks the other fields, resets scrolling and opens dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class Audio621953ShowTrackInfoRunnable implements Runnable {
	final Audio621953 activity;
	final AudioItem item;

	Audio621953ShowTrackInfoRunnable(Audio621953 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);

		activity.loadTask = null;

		activity.pendingItem = null;

		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";

		activity.trackDescription = item.description;

		activity.trackInfoScrollY = 0;

		activity.showingTrackInfo = true;

		activity.showDialog(2);
	}
}
