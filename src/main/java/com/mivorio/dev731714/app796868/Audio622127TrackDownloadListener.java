package com.mivorio.dev731714.app796868;

final class TrackDownloadListener implements StreamInfoTask2.DownloadListener {
	final Audio622127 owner;
	final AudioItem item;

	TrackDownloadListener(Audio622127 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onInfoReceived(TrackInfo2 trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onFailure(String url, int statusCode) {
		// Only codes -3 and -1 record the URL. All other failures are ignored.
		if (statusCode == -3 || statusCode == -1) {
			owner.lastFailedUrl = url;
		}
	}
}
