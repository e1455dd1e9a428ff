/*
 * Forwards track info updates for one fixed AudioItem to Audio622082.showTrackInfo, and on a
 * failure with code -3 or -1 saves the HTML in lastBadHtml.
 */
package com.mivorio.dev731714.app796868;

final class Audio622082TrackInfoDownloadListener implements TrackInfoListener {

	private final Audio622082 audio;

	private final AudioItem item;

	Audio622082TrackInfoDownloadListener(final Audio622082 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev731714.app796868.TrackInfoListener#onTrackInfoUpdated(com.mivorio.dev731714.app796868.StreamMetadata)
	 */
	@Override
	public final void onTrackInfoUpdated(final StreamMetadata trackInfo) {
		// trackInfo is passed as received, even if null, together with the item given at
		// construction.
		audio.showTrackInfo(item, trackInfo);
	}

	public final void onDownloadFailed(final String html, final int error) {
		// Only codes -3 and -1 store the returned HTML. Other codes leave lastBadHtml unchanged.
		if (error == -3
				|| error == -1) {
			audio.lastBadHtml = html;
		}
	}
}
