/*
 * Routes one AudioItem's track download back to Audio622106, passing completed results with the
 * item to access$3300 and storing selected error messages.
 */
package com.mivorio.dev731714.app796868;

final class Audio622106TrackInfoDownloadListener implements TrackLoader.DownloadListener {
	final Audio622106 outer;
	final AudioItem audioItem;

	Audio622106TrackInfoDownloadListener(Audio622106 activity, AudioItem item) {
		this.outer = activity;
		this.audioItem = item;
	}

	@Override
	public final void onComplete(TrackInfo2 trackInfo) {
		Audio622106.access$3300(this.outer, this.audioItem, trackInfo);
	}

	@Override
	public final void onError(String message, int code) {
		if ((code == -3) || (code == -1)) {
			// Any other code keeps errorMessage's earlier value.
			this.outer.errorMessage = message;
		}
	}
}
