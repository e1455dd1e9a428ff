/*
 * Connects the metadata download for one item to the activity. Each update goes to showTrackInfo,
 * and a failure with response code -3 or -1 keeps its HTML in lastBadHtml.
 */
package com.mivorio.dev731714.app796868;

final class Audio622132TrackInfoDownloadListener implements TrackInfoListener {
	
	final Audio622132 audio;
	final AudioItem item;
	
	Audio622132TrackInfoDownloadListener(Audio622132 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onTrackInfoUpdated(final StreamMetadata trackInfo) {
		this.audio.showTrackInfo(item, trackInfo);
	}
	public final void onDownloadFailed(final String html, final int responseCode) {
		if (responseCode == -3 || responseCode == -1) {
			audio.lastBadHtml = html;
		}
	}
}
