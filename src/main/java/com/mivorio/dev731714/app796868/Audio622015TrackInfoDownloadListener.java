/*
 * Passes each StreamMetadata update with the stored item to Audio622015.showTrackInfo, and
 * onStatus keeps the originator text in lastBadHtml.
 */
package com.mivorio.dev731714.app796868;

final class Audio622015TrackInfoDownloadListener implements TrackInfoListener {
	final Audio622015 owner;
	final AudioItem item;

	Audio622015TrackInfoDownloadListener(Audio622015 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoUpdated(StreamMetadata info) {
		owner.showTrackInfo(item, info);
	}

	public final void onStatus(String originator, int retval) {
		// remember the source for the result codes -3 and -1
		if (retval == -3 || retval == -1) {
			// Any other code leaves lastBadHtml unchanged.
			owner.lastBadHtml = originator;
		}
	}
};
