package com.mivorio.dev731714.app796868;

/**
 * Download listener bound to one item.
 */
final class Audio622130$16 implements TrackLoader.DownloadListener {
	final Audio622130 owner;
	final AudioItem item;
	
	Audio622130$16(Audio622130 audio, AudioItem item) {
		this.owner = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 info) {
		Audio622130.access$3300(owner, item, info);
	}

	@Override
	public final void onError(String html, int code) {
		// Only codes -3 and -1 keep the HTML in lastBadHtml. Any other error code is ignored.
		if (code == -3 || code == -1) {
			owner.lastBadHtml = html;
		}
	}
}
