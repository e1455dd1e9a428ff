package com.mivorio.dev731714.app796868;

/**
 * Listener bound to one activity and the item whose track info is requested.
 */
final class Audio621989$16 implements TrackInfoDownloader.DownloadListener {
	final Audio621989 audio;
	final AudioItem item;

	Audio621989$16(Audio621989 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoReceived(TrackInfo2 trackInfo) {
		Audio621989.showTrackInfo(audio, item, trackInfo);
	}

	@Override
	public final void onDownloadResult(String html, int result) {
		// Only results -3 and -1 keep the html on the activity; other results leave lastHtml as it
		// was.
		if (result == -3 || result == -1) {
			audio.lastHtml = html;
		}
	}
}
