/*
 * Fills Audio621930's info fields from one item and its lookup result, then replaces dialog 3 with
 * dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class Audio621930TrackInfoLoadedListener implements TrackInfoListener {

	final Audio621930 outer;
	final AudioItem track;

	Audio621930TrackInfoLoadedListener(Audio621930 audio, AudioItem item) {
		this.outer = audio;
		this.track = item;
	}

	@Override
	public final void onTrackInfoUpdated(StreamMetadata info) {
		this.outer.removeDialog(3);
		this.outer.trackInfoTask = null;
		// Title and description always come from the item; only artist, album and year come from
		// the lookup.
		this.outer.trackInfoTitle = this.track.title;
		if(info != null) {
			this.outer.trackInfoArtist = info.artist;
			this.outer.trackInfoAlbum = info.album;
			this.outer.trackInfoYear = info.year;
		} else {
			// A null result still shows the dialog, with empty strings instead of null.
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}

		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.track.description;
		// All info fields are set before the scroll is reset and showDialog(2) runs.
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		// Cleared after the fields are set, whereas the fallback clears it before writing any
		// field.
		this.outer.trackInfoItem = null;
		this.outer.showDialog(2);
	}
}
