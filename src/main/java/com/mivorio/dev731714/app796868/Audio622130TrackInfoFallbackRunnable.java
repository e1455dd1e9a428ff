/*
 * Opens dialog 2 when no metadata is available. It closes dialog 3, clears trackInfoTask and
 * pendingAudioItem, keeps only the item's title and description, blanks the tags, and scrolls back
 * to the top.
 */
package com.mivorio.dev731714.app796868;

final class Audio622130TrackInfoFallbackRunnable implements Runnable {
	final Audio622130 owner;
	final AudioItem item;
	
	Audio622130TrackInfoFallbackRunnable(Audio622130 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingAudioItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
