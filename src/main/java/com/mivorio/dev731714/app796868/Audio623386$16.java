package com.mivorio.dev731714.app796868;

final class Audio623386$16
	implements StreamInfoTask2.DownloadListener {

	final Audio623386 audio;
	final AudioItem item;
	
	Audio623386$16(Audio623386 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onStreamInfo(TrackInfo2 trackInfo) {
		
		Audio623386.access$3300(
			this.audio, 
			this.item,
			trackInfo);
	}
	@Override
	public final void onResult(
			String downloadedUrl, int resultCode) {
		
		// Only result codes -3 and -1 record the URL in lastBadUrl. Other codes leave it
		// unchanged.
		if(resultCode == -3
				|| resultCode == -1) {
			
			this.audio.lastBadUrl = downloadedUrl;
		}
	}
}
