/*
 * Hands downloaded StreamMetadata for one AudioItem to Audio622007.showTrackInfo. onError saves
 * its url argument in lastFailedUrl only for reason -3 or -1.
 */
package com.mivorio.dev731714.app796868;

final class Audio622007TrackInfoDownloadListener implements TrackInfoListener {
	final Audio622007 owner;
	final AudioItem item;

	Audio622007TrackInfoDownloadListener(Audio622007 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoUpdated(final StreamMetadata trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}

	public final void onError(final String url, final int reason) {
		if (reason == -3 || reason == -1) {
			owner.lastFailedUrl = url;
		}
	}
}
