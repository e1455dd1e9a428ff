/*
 * Opens dialog 2 for one track without lookup data, after removing dialog 3 and clearing
 * trackInfoTask and trackInfoItem; only the item's title and description are filled.
 */
package com.mivorio.dev731714.app796868;

final class Audio621930TrackInfoFallbackRunnable implements Runnable {

	final Audio621930 outer;
	final AudioItem track;

	Audio621930TrackInfoFallbackRunnable(Audio621930 audio, AudioItem item) {
		this.outer = audio;
		this.track = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		this.outer.trackInfoTask = null;
		this.outer.trackInfoItem = null;
		this.outer.trackInfoTitle = this.track.title;
		// Blanked so that values from a previously shown track do not remain.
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
