package com.mivorio.dev731714.app796868;

/**
 * Listener bound to one activity and the item whose track info is requested.
 */
final class Audio621989TrackInfoDownloadListener implements TrackInfoListener {
	final Audio621989 audio;
	final AudioItem item;

	Audio621989TrackInfoDownloadListener(Audio621989 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoUpdated(StreamMetadata trackInfo) {
		audio.showTrackInfo(item, trackInfo);
	}

	public final void onDownloadFailed(String html, int result) {
		// Only results -3 and -1 keep the html on the activity; other results leave lastBadHtml as
		// it was.
		if (result == -3 || result == -1) {
			audio.lastBadHtml = html;
		}
	}
}
