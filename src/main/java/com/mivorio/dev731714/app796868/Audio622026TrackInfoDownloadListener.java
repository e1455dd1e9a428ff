/*
 * Links a TrackLoader download to Audio622026, passing downloaded TrackDetails with the stored
 * item to onDownloadSuccess.
 */
package com.mivorio.dev731714.app796868;

final class Audio622026TrackInfoDownloadListener implements TrackLoader.DownloadListener {
	final Audio622026 outer;
	final AudioItem item;

	Audio622026TrackInfoDownloadListener(Audio622026 audio, AudioItem audioItem) {
		this.outer = audio;
		this.item = audioItem;
	}

	@Override
	public final void onDownloaded(TrackDetails details) {
		outer.onDownloadSuccess(item, details);
	}

	@Override
	public final void onDownloadError(String message, int code) {
		// Codes other than -3 and -1 leave downloadErrorMessage unchanged.
		if ((code == -3) || (code == -1))
			outer.downloadErrorMessage = message;
	}
}
