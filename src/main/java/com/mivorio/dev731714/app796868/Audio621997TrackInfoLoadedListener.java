/*
 * Handles tags read for one AudioItem on an Audio621997. It removes dialog 3 and calls
 * cleanupViews, then sets the track-info fields, calls initializeViews, sets showingTrackInfo,
 * calls setupCustomViews and shows dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class Audio621997TrackInfoLoadedListener implements TrackTagsListener {
	final Audio621997 outer;
	final AudioItem item;
	Audio621997TrackInfoLoadedListener(Audio621997 outer1, AudioItem item1) {
		outer = outer1;
		item = item1;
	}
	@Override
	public final void onTagsRead(TrackTags tags) {
		outer.removeDialog(3);
		outer.cleanupViews();
		outer.trackInfoTitle = item.title;
		// With null tags, artist, album and year become empty strings rather than null.
		if (tags != null) {
			outer.trackInfoArtist = tags.artist;
			outer.trackInfoAlbum = tags.album;
			outer.trackInfoYear = tags.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.initializeViews();
		outer.showingTrackInfo = true;
		outer.setupCustomViews();
		outer.showDialog(2);
	}
}
