/*
 * Routes Downloader callbacks for one captured AudioItem back to Audio622043: a finished
 * DownloadResult goes to access$3300 with the owner and that item, and errors can only update
 * downloadErrorMessage.
 */
package com.mivorio.dev731714.app796868;

final class Audio622043TrackInfoDownloadListener implements Downloader.DownloadListener {
	final Audio622043 outer;
	final AudioItem item;

	Audio622043TrackInfoDownloadListener(Audio622043 audio, AudioItem audioitem) {
		outer = audio;
		this.item = audioitem;
	}

	@Override
	public final void onDownloaded(DownloadResult result) {
		Audio622043.access$3300(outer, item, result);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 keep the message. Other codes are ignored here.
		if (code == -3 || code == -1)
			outer.downloadErrorMessage = message;
	}
}
