/*
 * Passes downloaded data for one item to Audio622422.showTrackInfo and keeps the html in
 * lastBadHtml when a download fails with status -3 or -1.
 */
package com.mivorio.dev731714.app796868;

// Receives the downloaded track info for an item
final class Audio622422TrackInfoDownloadListener
		implements TrackInfoListener {
	final Audio622422 activity;
	final AudioItem item;
	@Override
	public void onTrackInfoUpdated(final StreamMetadata data) {
		activity.showTrackInfo(item, data);
	}
	public void onDownloadFailed(String html, int httpStatusCode) {
		switch (httpStatusCode) {
			// Case -3 falls through into -1, so -3 assigns the same html twice with the same
			// result; other statuses change nothing.
			case -3: {
				activity.lastBadHtml = html;
			}	
			case -1: {
				activity.lastBadHtml = html;
			}	
			default: {
			}	
		}
	}
	Audio622422TrackInfoDownloadListener(Audio622422 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}
}
