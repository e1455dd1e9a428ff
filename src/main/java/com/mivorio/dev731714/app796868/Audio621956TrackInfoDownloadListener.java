/*
 * Ties one AudioItem to an Audio621956. Updates go with the item to showTrackInfo, and the failure
 * switch stores the HTML in lastBadHtml only for codes -3 and -1.
 */
package com.mivorio.dev731714.app796868;

final class Audio621956TrackInfoDownloadListener implements TrackInfoListener {
	final Audio621956 outer;
	final AudioItem item;

	Audio621956TrackInfoDownloadListener(Audio621956 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfoUpdated(StreamMetadata info) {
		outer.showTrackInfo(item, info);
		return;
	}

	public final void onDownloadFailed(String html, int statusCode) {
		switch (statusCode) {
		case -3:
		case -1:
			outer.lastBadHtml = html;
			break;
		default:
		}
		return;
	}
}
