/*
 * Receives the track-info result for one item and hands the metadata to the owning screen's
 * showTrackInfo.
 */
package com.mivorio.dev731714.app796868;

final class Audio623402TrackInfoResultListener implements TrackInfoListener {
	final Audio623402 owner;
	final AudioItem item;

	Audio623402TrackInfoResultListener(Audio623402 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoUpdated(StreamMetadata info) {
		owner.showTrackInfo(item, info);				
	}

	/**
	 * Only codes -3 and -1 store the error text in lastBadHtml; any other code is ignored.
	 */
	public final void onDownloadFailed(String error, int code) {	
		if ((code == -3) || (code == -1)) {
			owner.lastBadHtml = error;
		}
	}	
}
