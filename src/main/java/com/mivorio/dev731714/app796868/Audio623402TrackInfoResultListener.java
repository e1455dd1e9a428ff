package com.mivorio.dev731714.app796868;

final class TrackInfoResultListener implements TrackInfoDownloader.DownloadListener {
	final Audio623402 owner;
	final AudioItem item;

	TrackInfoResultListener(Audio623402 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackResult(TrackInfo2 info) {
		owner.showTrackInfo(item, info);				
	}

	@Override
	public final void onTrackError(String error, int code) {	
		// Only codes -3 and -1 keep the error text. Other error codes are ignored.
		if ((code == -3) || (code == -1)) {
			owner.lastBadHtml = error;
		}
	}	
}
