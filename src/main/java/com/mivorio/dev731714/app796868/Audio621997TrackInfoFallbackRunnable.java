/*
 * Fallback that shows dialog 2 for item without fetched tags. Only the title and description come
 * from the item, and artist, album, year and Shoutcast are blanked so nothing from an earlier
 * track stays.
 */
package com.mivorio.dev731714.app796868;

final class Audio621997TrackInfoFallbackRunnable implements Runnable {
	final Audio621997 outer;
	final AudioItem item;
	Audio621997TrackInfoFallbackRunnable(Audio621997 outer1, AudioItem item1) {
		outer = outer1;
		item = item1;
	}
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.cleanupViews();
		outer.setupCustomViews();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// initializeViews runs only after every trackInfo field is assigned, and before
		// showDialog(2).
		outer.initializeViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
