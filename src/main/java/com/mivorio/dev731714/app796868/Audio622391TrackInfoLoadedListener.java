package com.mivorio.dev731714.app796868;

final class Audio622391TrackInfoLoadedListener implements TrackInfoListener {
	final AudioItem item;
	final Audio622391 audio;
	
	Audio622391TrackInfoLoadedListener(Audio622391 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void onTrackInfoUpdated(StreamMetadata trackInfo) {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoTitle = item.title;
		// Null info still shows dialog 2, with artist, album and year blanked rather than kept
		// from the previous track.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// The stream block is always cleared; title and description always come from the item.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.gettingTrackInfo = null;
		audio.showDialog(2);
	}
}
