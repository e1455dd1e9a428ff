/*
 * Opens dialog 2 for one item without lookup data: dialog 3 is removed, the task and item
 * references are cleared, and only title and description come from the item.
 */
package com.mivorio.dev731714.app796868;

final class Audio621956TrackInfoFallbackRunnable implements Runnable {
	final Audio621956 outer;
	final AudioItem item;

	Audio621956TrackInfoFallbackRunnable(Audio621956 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// Reset to 0 for each newly shown track.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		return;
	}
}
