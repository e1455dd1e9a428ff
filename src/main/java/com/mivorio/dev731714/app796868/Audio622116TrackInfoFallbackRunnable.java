/*
 * Opens dialog 2 for an item whose metadata could not be loaded. It closes dialog 3, drops
 * infoTask and pendingItem, then fills the shared trackInfo fields from the item with every tag
 * blank.
 */
package com.mivorio.dev731714.app796868;

	final class Audio622116TrackInfoFallbackRunnable implements Runnable {

		final Audio622116 activity;

		final AudioItem item;

		Audio622116TrackInfoFallbackRunnable(final Audio622116 activity, final AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void run() {
			activity.removeDialog(3);
			activity.infoTask = null;
			activity.pendingItem = null;
			// Show the dialog with only the item's own title and description
			activity.trackInfoTitle = item.title;
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			// Starts the dialog's text at the top rather than at the scroll position of the last
			// track shown.
			activity.trackInfoScrollY = 0;
			activity.showingTrackInfo = true;
			activity.showDialog(2);
		}
	}
