/*
 * Applies a metadata result for one item. It closes dialog 3, clears currentTask, stores the title
 * and description from the item and the tags from the result, then clears pendingTrackItem and
 * opens dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class Audio622132TrackInfoLoadedListener implements TrackInfoListener {
	
	final Audio622132 audio;
	final AudioItem item;
	
	Audio622132TrackInfoLoadedListener(Audio622132 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onTrackInfoUpdated(final StreamMetadata ti) {
		this.audio.removeDialog(3);
		audio.currentTask = null;
		this.audio.trackInfoTitle = this.item.title;
		// A null result blanks artist, album and year, so the dialog never shows tags left from
		// another track.
		if (ti != null) {
			this.audio.trackInfoArtist = ti.artist;
			this.audio.trackInfoAlbum = ti.album;
			this.audio.trackInfoYear = ti.year;
		}
		else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingTrackItem = null;
		audio.showDialog(2);
	}
}
