/*
 * Run as a Runnable, it shows the item's title and description in dialog 2 without stream details,
 * after removing dialog 3, clearing the pending metadata task and item, and blanking the artist,
 * album, year and shoutcast fields.
 */
package com.mivorio.dev731714.app796868;

final class Audio622019ShowInfoTask implements Runnable {
	
	private final Audio622019 audio;
	private AudioItem item;
	
	Audio622019ShowInfoTask(Audio622019 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.metadataTask = null;
		audio.pendingTrackItem = null;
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
