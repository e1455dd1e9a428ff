/*
 * Opens dialog 2 with only the item's title and description. Before that it removes dialog 3 and
 * calls resetTrackInfoDialog and hideTrackInfoOverlay.
 */
package com.mivorio.dev731714.app796868;

final class Audio622064TrackInfoFallbackRunnable implements Runnable {
	final Audio622064 audio;
	final AudioItem item;
	
	Audio622064TrackInfoFallbackRunnable(Audio622064 audio622064, AudioItem audioitem) {
		this.audio = audio622064;
		this.item = audioitem;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.resetTrackInfoDialog();
		audio.hideTrackInfoOverlay();
		// Artist, album, year and shoutcast are blanked, not kept from an earlier track.
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.refreshTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
