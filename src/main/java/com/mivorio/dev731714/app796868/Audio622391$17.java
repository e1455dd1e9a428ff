package com.mivorio.dev731714.app796868;

final class Audio622391$17 implements TrackInfoListener {
	final AudioItem item;
	final Audio622391 this$0;
	
	Audio622391$17(Audio622391 paramAudio622391, AudioItem paramAudioItem) {
		super();
		this$0 = paramAudio622391;
		item = paramAudioItem;
	}

	@Override
	public void onTrackInfo(TrackInfo paramTrackInfo) {
		this$0.removeDialog(3);
		Audio622391.access$5300(this$0);
		this$0.trackTitle = item.title;
		// Null info still shows dialog 2, with artist, album and genre blanked rather than kept
		// from the previous track.
		if (paramTrackInfo != null) {
			this$0.trackArtist = paramTrackInfo.artist;
			this$0.trackAlbum = paramTrackInfo.album;
			this$0.trackGenre = paramTrackInfo.genre;
		} else {
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackGenre = "";
		}
		// Comment is always cleared; title and description always come from the item.
		this$0.trackComment = "";
		this$0.trackDescription = item.description;
		Audio622391.access$5100(this$0);
		this$0.trackInfoShown = true;
		Audio622391.access$5500(this$0);
		this$0.showDialog(2);
	}
}
