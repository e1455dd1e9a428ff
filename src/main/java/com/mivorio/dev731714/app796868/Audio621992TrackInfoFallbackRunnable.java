/*
 * Shows dialog 2 for an Audio621992 item without track info. After closing dialog 3 and running
 * access$5300 and access$5500, it sets title and description from the item, blanks the rest, runs
 * access$5100 and sets showingTrackInfo.
 */
package com.mivorio.dev731714.app796868;

final class Audio621992TrackInfoFallbackRunnable implements Runnable 
{
	Audio621992TrackInfoFallbackRunnable(Audio621992 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	final Audio621992 audio;
	final AudioItem item;
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio621992.access$5300(audio);
		Audio621992.access$5500(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio621992.access$5100(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
