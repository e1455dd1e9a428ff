/*
 * Shows dialog 2 for one track without lookup results, after removing dialog 3 and clearing the
 * task and pending item; only the item's title and description are filled.
 */
package com.mivorio.dev731714.app796868;

final class Audio316201TrackInfoFallbackRunnable implements Runnable {

	final Audio316201 outer;
	final AudioItem track;

	Audio316201TrackInfoFallbackRunnable(Audio316201 audio, AudioItem item) {
		this.outer = audio;
		this.track = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		this.outer.trackInfoTask = null;
		this.outer.gettingTrackInfoItem = null;
		this.outer.trackInfoTitle = this.track.title;
		// Blanked rather than left alone, so an earlier track's values are not shown.
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.track.description;
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
