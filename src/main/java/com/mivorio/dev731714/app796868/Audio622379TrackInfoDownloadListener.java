package com.mivorio.dev731714.app796868;

/**
 * Reports track info for the single item captured at construction.
 */
final class Audio622379TrackInfoDownloadListener implements TrackInfoListener {
	@Override
	public final void onTrackInfoUpdated(StreamMetadata trackInfo) {
		audio.showTrackInfoAsync(item, trackInfo);
	}

	public final void onDownloadFailed(String error, int errorHtml) {
		// Only error codes -3 and -1 keep the message in lastBadHtml. All other codes are ignored.
		if (errorHtml == -3 || errorHtml == -1) {
			audio.lastBadHtml = error;
		}

	}
	Audio622379TrackInfoDownloadListener(Audio622379 audio622379, AudioItem audioitem)
	{
		this.audio = audio622379;
		item = audioitem;
	}
	
	final Audio622379 audio;
	final AudioItem item;
}
