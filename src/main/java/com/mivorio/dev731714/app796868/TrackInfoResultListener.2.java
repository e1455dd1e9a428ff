package com.mivorio.dev731714.app796868;

final class TrackInfoResultListener implements TrackInfoListener {
	final Audio622402 audio;
	final AudioItem item;

	TrackInfoResultListener(final Audio622402 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.hideTrackInfo();
		audio.trackTitle = item.title;
		// A null trackInfo blanks artist, album and year. The title and description always come
		// from the item.
		if (trackInfo != null) {
			audio.trackArtist = trackInfo.artist;
			audio.trackAlbum = trackInfo.album;
			audio.trackYear = trackInfo.year;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		Audio622402.refreshTrackInfoViews(audio);
		audio.showingTrackInfo = true;
		// Here the reset comes after the views are refreshed and the flag is set, just before
		// dialog 2 is shown.
		Audio622402.resetTrackInfo(audio);
		audio.showDialog(2);
	}
}
