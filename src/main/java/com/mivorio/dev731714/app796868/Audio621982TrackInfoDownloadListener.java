/*
 * Passes a downloaded TrackInfo, paired with the item bound at construction, to the owner's
 * showTrackInfo, and records failing uris on the owner.
 */
package com.mivorio.dev731714.app796868;

final class Audio621982TrackInfoDownloadListener implements TrackInfoDownloader.Listener {

	final Audio621982 owner;
	
	final AudioItem item;
	
	Audio621982TrackInfoDownloadListener(final Audio621982 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onDownloaded(final TrackInfo trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}
	
	@Override
	public final void onResult(final String uri, final int resultCode) {
		// Only results -3 and -1 overwrite lastFailedUrl; other codes leave it unchanged.
		switch (resultCode) {
			case -3:
			case -1:
				owner.lastFailedUrl = uri;
				break;
		}
	}

}
