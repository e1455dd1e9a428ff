package com.mivorio.dev731714.app796868;

final class Audio622391TrackInfoLoadedListener implements TrackInfoListener {
	final AudioItem item;
	final Audio622391 audio;
	
	Audio622391TrackInfoLoadedListener(Audio622391 paramAudio622391, AudioItem paramAudioItem) {
		super();
		this.audio = paramAudio622391;
		item = paramAudioItem;
	}

	@Override
	public void onTrackInfoUpdated(StreamMetadata paramTrackInfo) {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoTitle = item.title;
		// Null info still shows dialog 2, with artist, album and year blanked rather than kept
		// from the previous track.
		if (paramTrackInfo != null) {
			audio.trackInfoArtist = paramTrackInfo.artist;
			audio.trackInfoAlbum = paramTrackInfo.album;
			audio.trackInfoYear = paramTrackInfo.year;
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
