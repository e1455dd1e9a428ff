/*
 * Fills the activity's track fields from the item and the fetched metadata, after closing dialog 3
 * and clearing loadTask and pendingItem, and then opens dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class Audio621953TrackInfoLoadedListener implements TrackInfoListener {
	final Audio621953 activity;
	final AudioItem item;

	Audio621953TrackInfoLoadedListener(Audio621953 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onTrackInfoUpdated(StreamMetadata trackInfo) {
		activity.removeDialog(3);

		activity.loadTask = null;

		activity.trackTitle = item.title;
		// A null result still opens the dialog, with empty artist, album and year.
		if(trackInfo != null) {
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum = trackInfo.album;
			activity.trackYear = trackInfo.year;
		}
		else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;

		activity.trackInfoScrollY = 0;

		activity.showingTrackInfo = true;

		activity.pendingItem = null;
		activity.showDialog(2);
	}
}
