package com.mivorio.dev731714.app796868;

final class Audio622006TrackInfoDownloadListener implements TrackInfoListener {
	final Audio622006 owner;
	final AudioItem item;

	Audio622006TrackInfoDownloadListener(Audio622006 owner, AudioItem paramAudioItem) {
		this.owner = owner;
		this.item = paramAudioItem;
	}

	@Override
	public final void onTrackInfoUpdated(StreamMetadata paramTrackInfo) {
    	owner.showTrackInfo(item, paramTrackInfo);
	}

	public final void onDownloadResult(String html, int c) {
		// Only result codes -3 and -1 keep the html; any other code leaves lastBadHtml as it was.
		if (c == -3 || c == -1) {
			owner.lastBadHtml = html;
		}
	}
}
