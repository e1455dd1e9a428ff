/*
 * Ties one AudioItem to an Audio316201. An update is passed with the item to showTrackInfoDialog,
 * and a failure with code -3 or -1 stores its message in lastFailedUrl.
 */
package com.mivorio.dev731714.app796868;

final class Audio316201TrackInfoDownloadListener implements TrackInfoListener {

	final Audio316201 outer;
	final AudioItem track;

	Audio316201TrackInfoDownloadListener(Audio316201 audio, AudioItem item) {
		this.outer = audio;
		this.track = item;
	}

	@Override
	public final void onTrackInfoUpdated(StreamMetadata info) {
		this.outer.showTrackInfoDialog(this.track, info);
	}

	public final void onDownloadFailed(String message, int code) {
		if(code == -3 || code == -1) {
			this.outer.lastFailedUrl = message;
		}

	}
}
