/*
 * Forwards StreamMetadata updates to owner.showTrackInfo for the stored item, and keeps a failed
 * download's html in lastBadHtml.
 */
package com.mivorio.dev731714.app796868;

final class Audio622078TrackInfoDownloadListener implements TrackInfoListener {
	final Audio622078	owner;
	final AudioItem		item;


	Audio622078TrackInfoDownloadListener (Audio622078 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}


	@Override
	public final void onTrackInfoUpdated(StreamMetadata trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}


	public final void onDownloadFailed(String html, int code) {
		// Only codes -1 and -3 are stored; the default case ignores every other code.
		switch (code) {
		default:
			break;

		case -1:
		case -3:
			owner.lastBadHtml = html;
			break;
		}
	}
}
