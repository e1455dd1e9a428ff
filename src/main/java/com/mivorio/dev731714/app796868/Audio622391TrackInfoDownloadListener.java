package com.mivorio.dev731714.app796868;

final class Audio622391TrackInfoDownloadListener implements TrackInfoListener {
	final AudioItem item;
	final Audio622391 audio;
	
	Audio622391TrackInfoDownloadListener(Audio622391 paramAudio622391, AudioItem paramAudioItem) {
		super();
		this.audio = paramAudio622391;
		item = paramAudioItem;
	}

	@Override
	public void onTrackInfoUpdated(StreamMetadata paramTrackInfo2) {
		audio.showTrackInfoLater(item, paramTrackInfo2);
	}

	public void onDownloadFailed(String paramString, int paramInt) {
		// Only codes -3 and -1 record the message; any other code leaves lastBadHtml as it was.
		if ((paramInt == -3) || (paramInt == -1)) {
			audio.lastBadHtml = paramString;
		}
	}
}
