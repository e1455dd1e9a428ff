/*
 * Opens dialog 2 for an AudioItem without fetched details, taking title and description from the
 * item and blanking the rest.
 */
package com.mivorio.dev731714.app796868;

final class Audio622096TrackInfoFallbackRunnable implements Runnable {

	final Audio622096 audio;
	final AudioItem item;

	Audio622096TrackInfoFallbackRunnable(Audio622096 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio622096.clearTrackInfoState(audio);
		// Buttons are updated here before any field is set, while the success callback updates
		// them after showingTrackInfo becomes true.
		Audio622096.updateTrackInfoButtons(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio622096.updateTrackInfoText(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
