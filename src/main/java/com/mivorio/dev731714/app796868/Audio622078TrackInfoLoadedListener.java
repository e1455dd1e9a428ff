/*
 * Turns a StreamMetadata result into dialog 2. Dialog 3 is removed and pendingTask cleared first,
 * then the track-info fields are filled from the item and the result. pendingItem is cleared last,
 * just before showDialog.
 */
package com.mivorio.dev731714.app796868;

final class Audio622078TrackInfoLoadedListener implements TrackInfoListener {
	final Audio622078	owner;
	final AudioItem		item;


	Audio622078TrackInfoLoadedListener (Audio622078 audio622078, AudioItem audioitem) {
		owner = audio622078;
		item = audioitem;
	}


	@Override
	public final void onTrackInfoUpdated(StreamMetadata trackinfo) {
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.trackInfoTitle = item.title;
		// A null result blanks artist, album and year.
		if (trackinfo != null) {
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingItem = null;
		owner.showDialog(2);
	}
}
