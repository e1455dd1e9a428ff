/*
 * A tags callback that copies the track's tags, plus the AudioItem's title and description, into
 * its Audio621982 owner, then rebuilds the footer view and shows dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class TrackInfoReadyListener implements TrackTagsCallback {

	final Audio621982 owner;
	
	final AudioItem item;
	
	TrackInfoReadyListener(final Audio621982 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTagsReady(final TrackTags info) {
		owner.removeDialog(3);
		owner.removeFooterViewInThread();
		owner.trackInfoTitle = item.title;
		// Null tags blank the artist, album and year, so values from an earlier track are not
		// shown.
		if (info != null) {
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
		owner.preparePlaintextInfo();
		owner.showingTrackInfo = true;
		owner.addFooterViewInThread();
		owner.showDialog(2);
	}

}
