/*
 * Ties one AudioItem to an Audio621930. Each metadata update goes with the item to showTrackInfo,
 * and a failure coded -3 or -1 leaves its message in lastBadHtml.
 */
package com.mivorio.dev731714.app796868;

final class Audio621930TrackInfoDownloadListener implements TrackInfoListener {

	final Audio621930 outer;
	final AudioItem track;

	Audio621930TrackInfoDownloadListener(Audio621930 audio, AudioItem item) {
		this.outer = audio;
		this.track = item;
	}

	@Override
	public final void onTrackInfoUpdated(StreamMetadata info) {
		this.outer.showTrackInfo(this.track, info);
	}

	public final void onDownloadFailed(String message, int code) {
		if(code == -3 || code == -1) {
			this.outer.lastBadHtml = message;
		}

	}
}
