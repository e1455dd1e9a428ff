/*
 * Once track info arrives for an item, removes dialog 3, fills the activity's track fields and
 * shows dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class TrackInfoLoadedListener implements TrackInfoListener {
	final AudioItem item;
	final Audio621946 audio;

	TrackInfoLoadedListener(Audio621946 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.hideTrackInfoLoading();
		audio.trackTitle = item.title;
		// A null TrackInfo still opens the dialog, with artist, album and year blank and only the
		// item's title and description filled.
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
		audio.refreshTrackInfoViews();
		audio.showingTrackInfo = true;
		// Called after the fields are set here, whereas ShowTrackInfoRunnable calls it before
		// setting them.
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
