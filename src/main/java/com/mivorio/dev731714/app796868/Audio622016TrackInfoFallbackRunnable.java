/*
 * Fills the title and url from the item and blanks artist, album, genre and comment. It then marks
 * trackInfoAvailable and shows dialog 2.
 */
package com.mivorio.dev731714.app796868;

// Runnable used by Audio622016 to show track info without extra details
final class Audio622016TrackInfoFallbackRunnable implements Runnable {
	
	final Audio622016 audio;
	final AudioItem item;

	Audio622016TrackInfoFallbackRunnable(Audio622016 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio622016.access$5300(audio);

		// access$5500 is called here before the fields are set, whereas the loaded listener calls
		// it after them.
		Audio622016.access$5500(audio);

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoGenre = "";
		audio.trackInfoComment = "";
		audio.trackInfoUrl = item.url;
		Audio622016.access$5100(audio);
		audio.trackInfoAvailable = true;
		audio.showDialog(2);
	}
}
