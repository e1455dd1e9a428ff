package com.mivorio.dev731714.app796868;

final class Audio622391TrackInfoLoadedListener implements TrackInfoListener {
	final AudioItem item;
	final Audio622391 this$0;
	
	Audio622391TrackInfoLoadedListener(Audio622391 paramAudio622391, AudioItem paramAudioItem) {
		super();
		this$0 = paramAudio622391;
		item = paramAudioItem;
	}

	@Override
	public void onTrackInfoUpdated(StreamMetadata paramTrackInfo) {
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.trackInfoTitle = item.title;
		// Null info still shows dialog 2, with artist, album and year blanked rather than kept
		// from the previous track.
		if (paramTrackInfo != null) {
			this$0.trackInfoArtist = paramTrackInfo.artist;
			this$0.trackInfoAlbum = paramTrackInfo.album;
			this$0.trackInfoYear = paramTrackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// The stream block is always cleared; title and description always come from the item.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.gettingTrackInfo = null;
		this$0.showDialog(2);
	}
}
