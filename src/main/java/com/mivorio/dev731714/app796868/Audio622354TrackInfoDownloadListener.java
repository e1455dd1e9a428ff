/*
 * Binds an Audio622354 owner to one item. A downloaded result is passed with the owner and item to
 * Audio622354.access$3300, and some error codes store their message in audio.trackErrorMessage.
 */
package com.mivorio.dev731714.app796868;

final class Audio622354TrackInfoDownloadListener implements TrackInfoRequest.DownloadListener {

	final AudioItem item;

	final Audio622354 audio;

	Audio622354TrackInfoDownloadListener(Audio622354 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void onDownloaded(final TrackInfo2 result) {
		Audio622354.access$3300(this.audio, this.item, result);
	}

	@Override
	public void onError(final String message, final int code) {
		// Keep the message for error codes -3 and -1.
		if (code == -3 || code == -1) {
			this.audio.trackErrorMessage = message;
		}
	}
}
