/*
 * Links a TrackLoader download to Audio622025. onDownloaded passes the result and the stored item
 * to access$3300, and onDownloadStatus records the url in failedUrl.
 */
package com.mivorio.dev731714.app796868;

final class Audio622025TrackInfoDownloadListener implements TrackLoader.DownloadListener {
    
	final Audio622025 audio;

	final AudioItem item;

	Audio622025TrackInfoDownloadListener(Audio622025 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onDownloaded(TrackInfo2 result) {
		Audio622025.access$3300(audio, item, result);
	}

	@Override
	public final void onDownloadStatus(String url, int status) {
		// Every other status leaves failedUrl unchanged.
		if (status == -3 || status == -1) {
			audio.failedUrl = url;
		}
	}
}
