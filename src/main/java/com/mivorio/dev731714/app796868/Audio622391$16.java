package com.mivorio.dev731714.app796868;

final class Audio622391$16 implements TrackInfoDownloader.DownloadListener {
	final AudioItem item;
	final Audio622391 this$0;
	
	Audio622391$16(Audio622391 paramAudio622391, AudioItem paramAudioItem) {
		super();
		this$0 = paramAudio622391;
		item = paramAudioItem;
	}

	@Override
	public void onDownloaded(TrackInfo2 paramTrackInfo2) {
		Audio622391.access$3300(this$0, item, paramTrackInfo2);
	}

	@Override
	public void onStatus(String paramString, int paramInt) {
		// Only codes -3 and -1 record the message; any other code leaves downloadError as it was.
		if ((paramInt == -3) || (paramInt == -1)) {
			this$0.downloadError = paramString;
		}
	}
}
