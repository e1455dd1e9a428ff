/*
 * Passes fetched metadata for the bound item to the owner's showTrackInfo; on a failure it keeps
 * the error text in lastBadHtml only for levels -3 and -1.
 */
package com.mivorio.dev731714.app796868;

final class Audio622385TrackDownloadCallback implements TrackInfoListener {
	final Audio622385 owner;
	final AudioItem item;

	Audio622385TrackDownloadCallback(Audio622385 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoUpdated(StreamMetadata result) {
		this.owner.showTrackInfo(this.item, result);
	}

	public final void onDownloadFailed(String errorString, int errorLevel) {
		if (errorLevel == -3
		 || errorLevel == -1) {
			this.owner.lastBadHtml = errorString;
		}
	}
}
