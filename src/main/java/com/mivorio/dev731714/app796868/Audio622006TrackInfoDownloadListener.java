/*
 * Sends downloaded StreamMetadata for one AudioItem to Audio622006.showTrackInfo. onDownloadResult
 * keeps the html in lastBadHtml only when the code is -3 or -1.
 */
package com.mivorio.dev731714.app796868;

final class Audio622006TrackInfoDownloadListener implements TrackInfoListener {
	final Audio622006 owner;
	final AudioItem item;

	Audio622006TrackInfoDownloadListener(Audio622006 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoUpdated(StreamMetadata trackInfo) {
    	owner.showTrackInfo(item, trackInfo);
	}

	public final void onDownloadResult(String html, int code) {
		if (code == -3 || code == -1) {
			owner.lastBadHtml = html;
		}
	}
}
