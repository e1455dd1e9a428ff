/*
 * Sends each metadata update for its item to showTrackInfo. A failure with code -3 or -1 saves the
 * HTML in lastBadHtml, and other codes are dropped.
 */
package com.mivorio.dev731714.app796868;

final class Audio622130TrackInfoDownloadListener implements TrackInfoListener {
	final Audio622130 owner;
	final AudioItem item;
	
	Audio622130TrackInfoDownloadListener(Audio622130 audio, AudioItem item) {
		this.owner = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoUpdated(StreamMetadata info) {
		owner.showTrackInfo(item, info);
	}

	public final void onDownloadFailed(String html, int code) {
		if (code == -3 || code == -1) {
			owner.lastBadHtml = html;
		}
	}
}
