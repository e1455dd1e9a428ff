/*
 * Shows dialog 2 with only the item's title and description, blanking artist, album, year and
 * shoutcast and setting showingTrackInfo.
 */
package com.mivorio.dev731714.app796868;

final class Audio622025TrackInfoFallbackRunnable implements Runnable {

	final Audio622025 audio;
	final AudioItem item;

	Audio622025TrackInfoFallbackRunnable(Audio622025 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio622025.access$5300(audio);
		// access$5500 is called here before the fields are set, but after them in the loaded
		// listener.
		Audio622025.access$5500(audio);
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		Audio622025.access$5100(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
