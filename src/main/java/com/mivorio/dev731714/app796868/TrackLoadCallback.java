/*
 * Hands arriving metadata straight to the owner's showTrackInfo. On a failed download with
 * response code -3 or -1, it records the URL in the owner's lastBadHtml.
 */
package com.mivorio.dev731714.app796868;

final class TrackLoadCallback implements TrackInfoListener {
	final Audio622028 owner;
	final    AudioItem item;

	TrackLoadCallback(final Audio622028 owner, final AudioItem item) {
		this.item = item;
		this.owner = owner;
	}

	@Override
	public final void onTrackInfoUpdated(final StreamMetadata info) {
		owner.showTrackInfo(item, info);
	}

	public final void onDownloadFailed(final String url, final int responseCode) {
		if (responseCode == -3 || responseCode == -1) owner.lastBadHtml = url; 
	}
};
