/*
 * Sends downloaded track info for one item to showTrackInfo and records the HTML of some failed
 * downloads in lastBadHtml.
 */
package com.mivorio.dev731714.app796868;

final class Audio622134TrackDownloadListener implements TrackInfoDownloader.Listener {

	final Audio622134 audio;
	final AudioItem item;

	Audio622134TrackDownloadListener(Audio622134 Audio622134,
			AudioItem AudioItem) {
		audio = Audio622134;
		item = AudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String htmlText, int error) {
		// Cases -1 and -3 share one branch; any other error code is ignored.
		switch (error) {
		case -1:
		case -3:
			audio.lastBadHtml = htmlText;
		}
	}
}
