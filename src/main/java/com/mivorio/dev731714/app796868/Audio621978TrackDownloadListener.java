/*
 * Ties one AudioItem to a TrackInfoDownloader download for Audio621978. Each result goes with the
 * item to access$3300, and some failures store the url in failedUrl.
 */
package com.mivorio.dev731714.app796868;

final class Audio621978TrackDownloadListener implements TrackInfoDownloader.DownloadListener {
	final Audio621978 activity;
	final AudioItem item;


	Audio621978TrackDownloadListener(Audio621978 aActivity, AudioItem anItem) {
		activity = aActivity;
		item = anItem;
	}


	@Override
	public final void onResult(TrackInfo2 aTrack) {
		Audio621978.access$3300(activity, item, aTrack);
	}


	@Override
	public final void onError(String url, int action) {
		// Only codes -3 and -1 record the failed address
		if (action == -3 || action == -1) {
			activity.failedUrl = url;
		}
	}
}
