package com.mivorio.dev731714.app796868;

/**
 * Reports track info for the single item captured at construction.
 */
final class Audio622379TrackInfoDownloadListener implements TrackInfoListener {
	@Override
	public final void onTrackInfoUpdated(StreamMetadata trackInfo) {
		audio.showTrackInfoAsync(item, trackInfo);
	}

	public final void onDownloadFailed(String html, int code) {
		// Only error codes -3 and -1 keep the HTML in lastBadHtml. All other codes are ignored.
		if (code == -3 || code == -1) {
			audio.lastBadHtml = html;
		}

	}
	Audio622379TrackInfoDownloadListener(Audio622379 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	final Audio622379 audio;
	final AudioItem item;
}
