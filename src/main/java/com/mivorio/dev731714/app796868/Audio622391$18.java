package com.mivorio.dev731714.app796868;

final class Audio622391$18 implements Runnable {
	final AudioItem item;
	final Audio622391 this$0;
	
	Audio622391$18(Audio622391 paramAudio622391, AudioItem paramAudioItem) {
		super();
		this$0 = paramAudio622391;
		item = paramAudioItem;
	}

	@Override
	public void run() {
		this$0.removeDialog(3);
		Audio622391.access$5300(this$0);
		Audio622391.access$5500(this$0);
		// Fields are set as they are for null track info: title and description from the item, the
		// rest blank.
		this$0.trackTitle = item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackGenre = "";
		this$0.trackComment = "";
		this$0.trackDescription = item.description;
		
		Audio622391.access$5100(this$0);
		
		this$0.trackInfoShown = true;
				
		this$0.showDialog(2);
	}
}
