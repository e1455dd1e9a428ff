package com.mivorio.dev731714.app796868;

final class Audio621985TrackInfoFallbackRunnable implements Runnable {

	final AudioItem item;
	final Audio621985 audio;

	Audio621985TrackInfoFallbackRunnable(Audio621985 wax_outer, AudioItem audioitem) {
		this.audio = wax_outer;
		this.item = audioitem;
	}

	@Override
	public final void run() {
			// Same display as with track info, but artist, album and year stay blank, and the
			// pending item is cleared before the fields are set.
			audio.removeDialog(3);
			audio.metadataTask = null;
			audio.trackInfoItem = null;
			audio.trackInfoTitle = item.title;
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			audio.trackInfoScrollY = 0;
			audio.showingTrackInfo = true;
			audio.showDialog(2);
	}
}
