/*
 * Passes a loaded TrackInfo2 to Audio621990.handleTrackInfo together with the bound activity and
 * item, and stores error strings on the activity.
 */
package com.mivorio.dev731714.app796868;

final class Audio621990TrackInfoDownloadListener implements TrackLoader.DownloadListener{
	
	final Audio621990 activity;
	final AudioItem item;
	
	Audio621990TrackInfoDownloadListener(Audio621990 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public void onLoaded(TrackInfo2 trackInfo) {
		Audio621990.handleTrackInfo(this.activity, this.item, trackInfo);
	}

	@Override
	public void onError(String code, int responseCode) {
		// Only response codes -3 and -1 overwrite trackInfoError.
		if (responseCode == -3 || responseCode == -1) {
			this.activity.trackInfoError = code;
		}
	}
	
}
