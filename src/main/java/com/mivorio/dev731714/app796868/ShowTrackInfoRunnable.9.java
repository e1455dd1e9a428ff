package com.mivorio.dev731714.app796868;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio622402 audio;
	final AudioItem item;

	ShowTrackInfoRunnable(final Audio622402 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.hideTrackInfo();
		// Unlike TrackInfoResultListener, the reset comes before the fields are filled, and
		// artist, album and year are always blank.
		Audio622402.resetTrackInfo(audio);
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		Audio622402.refreshTrackInfoViews(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
