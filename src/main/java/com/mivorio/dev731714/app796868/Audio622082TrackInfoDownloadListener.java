package com.mivorio.dev731714.app796868;

final class Audio622082TrackInfoDownloadListener implements TrackInfoListener {

	private final Audio622082 audio;

	private final AudioItem item;

	Audio622082TrackInfoDownloadListener(final Audio622082 pAudio, final AudioItem pItem) {
		audio = pAudio;
		item = pItem;
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev731714.app796868.TrackInfoListener#onTrackInfoUpdated(com.mivorio.dev731714.app796868.StreamMetadata)
	 */
	@Override
	public final void onTrackInfoUpdated(final StreamMetadata pTrackInfo2) {
		audio.showTrackInfo(item, pTrackInfo2);
	}

	public final void onDownloadFailed(final String pHtml, final int pError) {
		// Only codes -3 and -1 store the returned HTML. Other codes leave lastBadHtml unchanged.
		if (pError == -3
				|| pError == -1) {
			audio.lastBadHtml = pHtml;
		}
	}
}
