/*
 * Shows dialog 2 for an item with no metadata. It closes dialog 3, clears currentTask and
 * pendingTrackItem, sets the title and description from the item, blanks artist, album, year and
 * shoutcast, and resets scroll to zero.
 */
package com.mivorio.dev731714.app796868;

final class Audio622132TrackInfoFallbackRunnable implements Runnable {
		
	final Audio622132 audio;
	final AudioItem item;
	
	Audio622132TrackInfoFallbackRunnable(Audio622132 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.audio.removeDialog(3);
		audio.currentTask = null;
		audio.pendingTrackItem = null;
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
