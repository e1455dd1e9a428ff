/*
 * Handles a track info result for item on audio. It stops the request, fills the track fields,
 * then refreshes and shows dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class Audio622002TrackInfoLoadedListener
	implements TrackInfoListener {

	Audio622002TrackInfoLoadedListener(Audio622002 audio_, AudioItem item_) {
		audio = audio_;
		item = item_;
	}

	@Override
	public final void onTrackInfo(TrackInfo track) {
		// The track fields are set before updateTrackInfo and showDialog, so the dialog shows this
		// track.
		audio.removeDialog(3);
		audio.stopTrackInfoRequest();
		audio.trackTitle = item.title;
		// A null track blanks artist, album and year, so none stay from an earlier track. Title
		// and URL always come from the item.
		if (track != null) {
			audio.trackArtist = track.artist;
			audio.trackAlbum = track.album;
			audio.trackYear = track.year;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		// trackGenre is cleared on both branches, whatever track holds.
		audio.trackGenre = "";
		audio.trackUrl = item.url;
		audio.updateTrackInfo();
		audio.showTrackInfo = true;
		audio.resetTrackInfoDialog();
		audio.showDialog(2);
	}

	// Fields.

	final Audio622002 audio;
	final AudioItem item;

} // Audio622002TrackInfoLoadedListener
