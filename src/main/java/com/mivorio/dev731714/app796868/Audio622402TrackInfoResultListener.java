/*
 * Takes stream metadata for one item, closes dialog 3, clears the pending track-info task, fills
 * the activity's track fields from the item and the metadata, and then opens dialog 2 with
 * scrolling reset.
 */
package com.mivorio.dev731714.app796868;

final class Audio622402TrackInfoResultListener implements TrackInfoListener {
	final Audio622402 audio;
	final AudioItem item;

	Audio622402TrackInfoResultListener(final Audio622402 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoUpdated(final StreamMetadata trackInfo) {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackTitle = item.title;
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
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		// trackInfoItem is cleared only after the fields are filled, just before the dialog is
		// shown.
		audio.trackInfoItem = null;
		audio.showDialog(2);
	}
}
