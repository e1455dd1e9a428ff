package com.mivorio.dev731714.app796868;

final class TrackLoadListener implements TrackLoader.DownloadListener {
	final Audio622402 audio;
	final AudioItem item;

	TrackLoadListener(final Audio622402 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo2 result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onDownloadStatus(final String html, final int responseCode) {
		// Only codes -1 and -3 keep the html on the activity as lastBadHtml; any other code is
		// ignored.
		if (responseCode == -3 || responseCode == -1) {
			audio.lastBadHtml = html;
		}
	}
}
