package com.mivorio.dev731714.app796868;

/**
 * Track loader download listener.
 * 
 */
final class TrackLoadListener implements TrackLoader.DownloadListener {
    final Audio622119 owner;
    final AudioItem item;
    TrackLoadListener(Audio622119 owner, AudioItem item) {
	this.owner = owner;
	this.item = item;
    }
    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
	owner.showTrackInfo(item, trackInfo);
    }
    @Override
    public final void onError(String uri, int errorCode) {
	// Only codes -3 and -1 record the URI in lastBadHtml. Other codes are ignored.
	if (errorCode == -3 || 
	    errorCode == -1) {
	    owner.lastBadHtml = uri;
	}
    }
}
