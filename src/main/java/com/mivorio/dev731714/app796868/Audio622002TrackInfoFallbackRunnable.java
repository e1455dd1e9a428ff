/*
 * Fills an Audio622002's track fields for one AudioItem without metadata. After dialog 3 is
 * removed, stopTrackInfoRequest and resetTrackInfoDialog run. Title and url come from the item and
 * the other fields become empty, then updateTrackInfo runs before dialog 2 is shown.
 */
package com.mivorio.dev731714.app796868;

final class Audio622002TrackInfoFallbackRunnable
	implements Runnable {

	Audio622002TrackInfoFallbackRunnable(Audio622002 audio_, AudioItem item_) {
		audio = audio_;
		item = item_;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.stopTrackInfoRequest();
		audio.resetTrackInfoDialog();
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackGenre = "";
		audio.trackUrl = item.url;
		audio.updateTrackInfo();
		audio.showTrackInfo = true;
		audio.showDialog(2);
	}

	// Fields.

	final Audio622002 audio;
	final AudioItem item;

} // Audio622002TrackInfoFallbackRunnable
