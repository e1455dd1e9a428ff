package com.mivorio.dev731714.app796868;

final class Audio622391TrackInfoDownloadListener implements TrackInfoListener {
	final AudioItem item;
	final Audio622391 audio;
	
	Audio622391TrackInfoDownloadListener(Audio622391 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void onTrackInfoUpdated(StreamMetadata trackInfo) {
		audio.showTrackInfoLater(item, trackInfo);
	}

	public void onDownloadFailed(String html, int errorCode) {
		// Only codes -3 and -1 record the message; any other code leaves lastBadHtml as it was.
		if ((errorCode == -3) || (errorCode == -1)) {
			audio.lastBadHtml = html;
		}
	}
}
