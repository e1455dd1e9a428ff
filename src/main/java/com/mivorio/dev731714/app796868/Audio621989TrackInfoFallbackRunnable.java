/*
 * Fallback for one item that closes dialog 3, drops the pending task and item, fills the fields
 * from the item alone and opens dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class Audio621989TrackInfoFallbackRunnable implements Runnable {
	final Audio621989 audio;
	final AudioItem item;

	Audio621989TrackInfoFallbackRunnable(Audio621989 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Shows the item's title and description with every other field blank.
		audio.removeDialog(3);
		// Clearing both references matches Audio621989TrackInfoLoadedListener, which also clears
		// them before dialog 2.
		audio.trackInfoTask = null;
		audio.trackInfoItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
