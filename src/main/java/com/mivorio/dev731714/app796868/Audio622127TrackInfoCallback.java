/*
 * Track-info listener that closes dialog 3 and fills the owner's track-info fields from the item
 * plus the received metadata, then clears the current task and pending item, resets the scroll and
 * opens dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class Audio622127TrackInfoCallback implements TrackInfoListener {
	final Audio622127 owner;
	final AudioItem item;

	Audio622127TrackInfoCallback(Audio622127 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfoUpdated(StreamMetadata trackInfo) {
		owner.removeDialog(3);

		owner.currentTask = null;

		owner.trackInfoTitle = item.title;

		// A null trackInfo blanks artist, album and year, the same values the show task sets.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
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
