/*
 * Fills the owner's track fields from a loaded TrackInfo and the item, then shows dialog 2. Unlike
 * the fallback runnable, it calls hideTrackInfoOverlay after the fields are set, not before.
 */
package com.mivorio.dev731714.app796868;

final class Audio622064TrackInfoLoadedListener implements TrackInfoListener {
	final Audio622064 audio;
	final AudioItem item;
	
	Audio622064TrackInfoLoadedListener(Audio622064 audio622064, AudioItem audioitem) {
		this.audio = audio622064;
		this.item = audioitem;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackinfo) {
		audio.removeDialog(3);
		audio.resetTrackInfoDialog();
		audio.trackTitle = item.title;
		// A null trackinfo leaves artist, album and year as empty strings.
		if (trackinfo != null) {
			audio.trackArtist = trackinfo.artist;
			audio.trackAlbum = trackinfo.album;
			audio.trackYear = trackinfo.year;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.refreshTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.hideTrackInfoOverlay();
		audio.showDialog(2);
	}
}
