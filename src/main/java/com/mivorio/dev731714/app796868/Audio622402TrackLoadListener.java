/*
 * Passes track metadata for its item to the activity's showTrackInfo; on a failed download it
 * keeps the returned HTML only for response codes -3 and -1.
 */
package com.mivorio.dev731714.app796868;

final class Audio622402TrackLoadListener implements TrackInfoListener {
	final Audio622402 audio;
	final AudioItem item;

	Audio622402TrackLoadListener(final Audio622402 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoUpdated(final StreamMetadata result) {
		audio.showTrackInfo(item, result);
	}

	public final void onDownloadFailed(final String html, final int responseCode) {
		if (responseCode == -3 || responseCode == -1) {
			audio.lastBadHtml = html;
		}
	}
}
