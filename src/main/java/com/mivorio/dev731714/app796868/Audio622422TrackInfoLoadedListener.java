/*
 * Fills Audio622422's track info fields for one item from arriving metadata. infoTask is cleared
 * at the start and pendingTrackItem just before showDialog(2).
 */
package com.mivorio.dev731714.app796868;

// Shows the track info dialog once the track info is loaded
final class Audio622422TrackInfoLoadedListener
		implements TrackInfoListener {
	final Audio622422 activity;
	final AudioItem item;
	@Override
	public void onTrackInfoUpdated(final StreamMetadata trackInfo) {
		activity.removeDialog(3);
		activity.infoTask = null;
		activity.trackInfoTitle = item.title;
		// Null metadata still opens the dialog, with artist, album and year empty; the title and
		// description always come from the item.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingTrackItem = null;
		activity.showDialog(2);
	}
	Audio622422TrackInfoLoadedListener(Audio622422 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}
}
