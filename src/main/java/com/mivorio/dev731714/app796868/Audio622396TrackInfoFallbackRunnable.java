/*
 * Handles the case where no track info is available. Removes dialog 3 and clears trackInfoTask and
 * gettingTrackInfo. It fills title and description from the item with every other field empty,
 * resets the scroll to 0 and shows dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class Audio622396TrackInfoFallbackRunnable implements Runnable {
	final Audio622396 audio;
	final AudioItem item;

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.gettingTrackInfo = null;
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

	Audio622396TrackInfoFallbackRunnable(Audio622396 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
}
