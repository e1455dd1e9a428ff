/*
 * Handles the case where no track info is available. Removes dialog 3 and clears trackInfoTask and
 * gettingTrackInfo. It sets title and description from the item with artist, album, year and
 * shoutcast empty, resets the scroll and shows dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class Audio622391TrackInfoFallbackRunnable implements Runnable {
	final AudioItem item;
	final Audio622391 audio;
	
	Audio622391TrackInfoFallbackRunnable(Audio622391 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void run() {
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
}
