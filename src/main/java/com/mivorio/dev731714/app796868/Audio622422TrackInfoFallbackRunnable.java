/*
 * Removes dialog 3 and clears infoTask and pendingTrackItem on the Audio622422 activity. It then
 * fills the track info fields from the item, leaving artist, album, year and shoutcast empty,
 * resets scroll to 0 and calls showDialog(2).
 */
package com.mivorio.dev731714.app796868;

// Shows the track info dialog without loaded track info
final class Audio622422TrackInfoFallbackRunnable
		implements Runnable {
	final Audio622422 activity;
	final AudioItem item;
	@Override
	public void run() {
		activity.removeDialog(3);
		activity.infoTask = null;
		activity.pendingTrackItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
	Audio622422TrackInfoFallbackRunnable(Audio622422 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}
}
