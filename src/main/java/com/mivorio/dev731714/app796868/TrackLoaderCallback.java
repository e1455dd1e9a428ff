/*
 * Forwards download results for one AudioItem to Audio622096: loaded track info goes to
 * showTrackInfo, and selected error codes store the failing URL in lastBadUrl.
 */
package com.mivorio.dev731714.app796868;

final class TrackLoaderCallback implements HttpDownloader.DownloadListener {
	final Audio622096 audio;
	final AudioItem item;

	TrackLoaderCallback(Audio622096 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo2 info) {
		audio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, final int error) {
		// only these error codes mark the URL as bad
		if (error == -3 || error == -1) {
			audio.lastBadUrl = url;
		}
	}
}
