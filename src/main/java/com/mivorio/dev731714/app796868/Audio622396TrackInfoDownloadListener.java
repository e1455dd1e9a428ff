/*
 * Binds an Audio622396 owner to one item. Besides forwarding updates, it records the HTML of a
 * failed download in audio.lastBadHtml when the result code is -3 or -1 and ignores other codes.
 */
package com.mivorio.dev731714.app796868;

/**
 * Listener for item. Downloaded info goes to showTrackInfo with item.
 */
final class Audio622396TrackInfoDownloadListener implements TrackInfoListener {
	final Audio622396 audio;
	final AudioItem item;

	Audio622396TrackInfoDownloadListener(Audio622396 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoUpdated(StreamMetadata data) {
		audio.showTrackInfo(item, data);
	}

	public final void onDownloadFailed(String html, int resultCode) {
		if (resultCode == -3 || resultCode == -1)
			audio.lastBadHtml = html;
	}
}
