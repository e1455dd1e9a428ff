/*
 * Listener bound to one AudioItem. It hands each metadata update, with that item, to the owner's
 * showTrackInfo, and records the URL of failures with codes -3 or -1.
 */
package com.mivorio.dev731714.app796868;

final class Audio622127TrackDownloadListener implements TrackInfoListener {
	final Audio622127 owner;
	final AudioItem item;

	Audio622127TrackDownloadListener(Audio622127 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfoUpdated(StreamMetadata trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}

	public final void onDownloadFailed(String url, int statusCode) {
		// Only codes -3 and -1 record the URL. All other failures are ignored.
		if (statusCode == -3 || statusCode == -1) {
			owner.lastFailedUrl = url;
		}
	}
}
