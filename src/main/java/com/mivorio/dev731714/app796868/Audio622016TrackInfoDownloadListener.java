package com.mivorio.dev731714.app796868;

// Download listener used by Audio622016
final class Audio622016TrackInfoDownloadListener implements TrackLoader.DownloadListener {
	
	final Audio622016 audio;
	final AudioItem item;

	Audio622016TrackInfoDownloadListener(Audio622016 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		// Hands the track info to the outer instance together with the item it was requested for.
		Audio622016.access$3300(audio, item, trackInfo);
	}

	@Override
	public final void onDownloadResult(String uri, int errorCode) {
		// remember the uri when the download ends with code -3 or -1
		if (errorCode == -3 || errorCode == -1) {
			// Only codes -3 and -1 record the uri. Any other code leaves pendingUri unchanged.
			audio.pendingUri = uri;
		}
	}
}
