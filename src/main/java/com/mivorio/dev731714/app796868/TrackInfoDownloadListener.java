/*
 * Download callback for one AudioItem: a parsed TrackInfo2 goes to showTrackInfo with that item,
 * and raw text is kept in lastHtml only for codes -3 and -1.
 */
package com.mivorio.dev731714.app796868;

final class TrackInfoDownloadListener implements DownloadListener {
	final AudioItem item;
	final Audio621946 audio;

	TrackInfoDownloadListener(Audio621946 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoDownloaded(TrackInfo2 trackInfo) {
		audio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onDownloadResult(String unformattedTrackInfo, int updateDateFormat) {
		if ((updateDateFormat == -3) || (updateDateFormat == -1)) {
			audio.lastHtml = unformattedTrackInfo;
		}
	}
}
