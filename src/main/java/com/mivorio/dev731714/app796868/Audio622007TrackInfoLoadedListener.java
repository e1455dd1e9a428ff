/*
 * Applies a StreamMetadata result for one AudioItem to an Audio622007. After dialog 3 is removed
 * and infoLoadTask cleared, the info fields are filled, infoScrollY reset, showingTrackInfo set
 * and pendingItem cleared before dialog 2 opens.
 */
package com.mivorio.dev731714.app796868;

final class Audio622007TrackInfoLoadedListener implements TrackInfoListener {
	final Audio622007 owner;
	final AudioItem item;

	Audio622007TrackInfoLoadedListener(Audio622007 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoUpdated(final StreamMetadata trackInfo) {
		// Close the loading dialog
		owner.removeDialog(3);
		owner.infoLoadTask = null;

		owner.infoTitle = item.title;

		// A null result leaves empty strings, not nulls, in artist, album and year.
		if (trackInfo != null) {
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoYear = trackInfo.year;
		}
		else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}

		owner.infoShoutcast = "";

		owner.infoDescription = item.description;
		owner.infoScrollY = 0;

		owner.showingTrackInfo = true;
		owner.pendingItem = null;
		// Show the track info dialog
		owner.showDialog(2);
	}
}
