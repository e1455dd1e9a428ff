/*
 * Passes fetched track info to the activity's showTrackInfo for the given item; on a failed
 * download it keeps the response text in lastBadHtml for some error modes.
 */
package com.mivorio.dev731714.app796868;

final class Audio621953TrackDownloadListener implements TrackInfoListener {
	final Audio621953 activity;
	final AudioItem item;

	Audio621953TrackDownloadListener(Audio621953 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoUpdated(final StreamMetadata trackInfo) {
		activity.showTrackInfo(item, trackInfo);
	}

	public final void onDownloadFailed(String html, int mode) {
		// only the error codes -3 and -1 keep the response
		switch(mode) {
		case -3: case -1:
			activity.lastBadHtml = html;
			break;
		}
	}
}
