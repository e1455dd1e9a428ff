/*
 * Fills Audio622016's track fields from a TrackInfo result and its item, taking the title and url
 * from the item. It then marks trackInfoAvailable and shows dialog 2.
 */
package com.mivorio.dev731714.app796868;

// Track info listener used by Audio622016
final class Audio622016TrackInfoLoadedListener implements TrackInfoListener {
	
	final Audio622016 audio;
	final AudioItem item;

	Audio622016TrackInfoLoadedListener(Audio622016 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		Audio622016.access$5300(audio);

		audio.trackInfoTitle = item.title;
		// A null result blanks artist, album and genre, and the comment is emptied either way.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoGenre = info.genre;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoGenre = "";
		}
		audio.trackInfoComment = "";
		audio.trackInfoUrl = item.url;
		Audio622016.access$5100(audio);
		audio.trackInfoAvailable = true;
		// access$5500 runs only after every field has been set.
		Audio622016.access$5500(audio);
		
		audio.showDialog(2);
	}
}
