/*
 * Passes received metadata to the activity's showTrackInfo for its item, and on a failed download
 * keeps the returned HTML in lastBadHtml.
 */
package com.mivorio.dev731714.app796868;

final class Audio622368TrackLoadCallback implements TrackInfoListener {
	final private AudioItem item;
	final Audio622368 outer;

	Audio622368TrackLoadCallback(Audio622368 activity, AudioItem item) {
		outer = activity;

		this.item = item;
	}

	@Override
	public void onTrackInfoUpdated(StreamMetadata trackInfo) {
		outer.showTrackInfo(item, trackInfo);
	}

	public void onDownloadFailed(final String theHtml, int reason) {
		// Other reason codes leave lastBadHtml unchanged.
		if (reason == -3 ||
			reason == -1) {
			outer.lastBadHtml = theHtml;
		}
	}
}
