package com.mivorio.dev731714.app796868;

final class Audio622391TrackInfoFallbackRunnable implements Runnable {
	final AudioItem item;
	final Audio622391 this$0;
	
	Audio622391TrackInfoFallbackRunnable(Audio622391 paramAudio622391, AudioItem paramAudioItem) {
		super();
		this$0 = paramAudio622391;
		item = paramAudioItem;
	}

	@Override
	public void run() {
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.gettingTrackInfo = null;
		// Fields are set as they are for null track info: title and description from the item, the
		// rest blank.
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		
		this$0.trackInfoScrollY = 0;
		
		this$0.showingTrackInfo = true;
				
		this$0.showDialog(2);
	}
}
