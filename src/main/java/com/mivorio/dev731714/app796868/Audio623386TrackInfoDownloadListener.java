/*
 * Forwards metadata for one item to Audio623386.showTrackInfo. When a download fails with result
 * code -3 or -1, it records the given string in lastBadUrl; other codes are ignored.
 */
package com.mivorio.dev731714.app796868;

final class Audio623386TrackInfoDownloadListener
	implements TrackInfoListener {

	final Audio623386 audio;
	final AudioItem item;
	
	Audio623386TrackInfoDownloadListener(Audio623386 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onTrackInfoUpdated(StreamMetadata trackInfo) {
		
		this.audio.showTrackInfo(
			this.item,
			trackInfo);
	}
	public final void onDownloadFailed(
			String downloadedUrl, int resultCode) {
		
		if(resultCode == -3
				|| resultCode == -1) {
			
			this.audio.lastBadUrl = downloadedUrl;
		}
	}
}
