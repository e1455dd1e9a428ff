/*
 * Copies metadata for the bound item into the Audio621985 track info fields and swaps dialog 3 for
 * dialog 2. It clears metadataTask first and clears trackInfoItem just before the dialog opens.
 */
package com.mivorio.dev731714.app796868;

final class Audio621985TrackInfoLoadedListener implements TrackInfoListener {

	final AudioItem item;
	final Audio621985 audio;

	Audio621985TrackInfoLoadedListener(Audio621985 wax_outer, AudioItem audioitem) {
		this.audio = wax_outer;
		this.item = audioitem;
	}

	@Override
	public final void onTrackInfoUpdated(StreamMetadata trackInfo) {
		audio.removeDialog(3);
		audio.metadataTask = null;
		audio.trackInfoTitle = item.title;
		// A null trackInfo gives empty artist, album and year, so the dialog still opens with the
		// title and description.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.trackInfoItem = null;
		audio.showDialog(2);
	}
}
