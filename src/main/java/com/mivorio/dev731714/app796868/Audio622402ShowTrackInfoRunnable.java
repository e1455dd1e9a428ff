package com.mivorio.dev731714.app796868;

final class Audio622402ShowTrackInfoRunnable implements Runnable {
	final Audio622402 audio;
	final AudioItem item;

	Audio622402ShowTrackInfoRunnable(final Audio622402 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		// Unlike Audio622402TrackInfoResultListener, the reset comes before the fields are
		// filled, and artist, album and year are always blank.
		audio.trackInfoItem = null;
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
