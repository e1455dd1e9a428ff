package com.mivorio.dev731714.app796868;

final class TrackLoadCallback implements TrackLoader.DownloadListener {
	final private AudioItem item;
	final Audio622368 outer;

	TrackLoadCallback(Audio622368 activity, AudioItem item) {
		outer = activity;

		this.item = item;
	}

	@Override
	public void onTrackInfoLoaded(TrackInfo2 trackInfo) {
		outer.playDownloadedTrack(item, trackInfo);
	}

	@Override
	public void onTrackInfoFailed(final String theHtml, int reason) {
		// Only failures with reason -3 or -1 keep the HTML; other reasons leave lastBadHtml
		// unchanged.
		if (reason == -3 ||
			reason == -1) {
			outer.lastBadHtml = theHtml;
		}
	}
}
