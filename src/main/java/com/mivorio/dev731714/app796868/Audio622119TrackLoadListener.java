/*
 * Listener that passes received track info to owner.showTrackInfo, and on a failed download with
 * error code -3 or -1 stores the URI in owner.lastBadHtml.
 */
package com.mivorio.dev731714.app796868;

/**
 * Track loader download listener.
 * 
 */
final class Audio622119TrackLoadListener implements TrackInfoListener {
    final Audio622119 owner;
    final AudioItem item;
    Audio622119TrackLoadListener(Audio622119 owner, AudioItem item) {
	this.owner = owner;
	this.item = item;
    }
    @Override
    public final void onTrackInfoUpdated(StreamMetadata trackInfo) {
	owner.showTrackInfo(item, trackInfo);
    }
    public final void onDownloadFailed(String uri, int errorCode) {
	// Any other error code leaves lastBadHtml unchanged.
	if (errorCode == -3 || 
	    errorCode == -1) {
	    owner.lastBadHtml = uri;
	}
    }
}
