/*
 * Forwards metadata for one item to Audio622019.postTrackInfo. For an error with code -1 or -3 it
 * stores the failing url in lastBadHtml, and it ignores other error codes.
 */
package com.mivorio.dev731714.app796868;

final class Audio622019TrackLoadListener implements TrackInfoListener {
	
	private final Audio622019 audio;
	private AudioItem item;
	
	Audio622019TrackLoadListener(Audio622019 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoUpdated(StreamMetadata data) {
		Audio622019.postTrackInfo(audio, item, data);
	}

	public final void onError(String url, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			audio.lastBadHtml = url;							
		}
	}
}
