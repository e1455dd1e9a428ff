/*
 * Shows dialog 2 for an item with only its own title and description. It closes dialog 3, calls
 * hideTrackInfoLoading and refreshTrackInfoList, blanks the tags, then updates the views before
 * showDialog(2).
 */
package com.mivorio.dev731714.app796868;

final class Audio622134ShowTrackInfoRunnable implements Runnable {

	final Audio622134 audio;
	final AudioItem item;

	Audio622134ShowTrackInfoRunnable(Audio622134 Audio622134,
			AudioItem AudioItem) {
		audio = Audio622134;
		item = AudioItem;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.hideTrackInfoLoading();
		audio.refreshTrackInfoList();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
