/*
 * Callback bound to one AudioItem. When a lookup result arrives, it closes dialog 3, cancels the
 * pending error, fills the owner's track info fields from the item and the result, and opens
 * dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class Audio622117TrackInfoCallback implements TrackInfoListener {
	private final AudioItem item;
	private final Audio622117 owner;

	Audio622117TrackInfoCallback(Audio622117 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.cancelTrackInfoError();
		owner.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so values from an earlier track are not
		// carried over.
		if(info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Runs only after every field above is assigned.
		owner.populateTrackInfoDialog();
		owner.showingTrackInfo = true;
		owner.removeResultsView();
		owner.showDialog(2);
	}
}
