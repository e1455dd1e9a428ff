package com.mivorio.dev731714.app796868;

/**
 * Listener for val$item. Downloaded info goes to showTrackInfo with val$item.
 */
final class Audio622396TrackInfoDownloadListener implements TrackInfoListener {
	final Audio622396 this$0;
	final AudioItem val$item;

	Audio622396TrackInfoDownloadListener(Audio622396 audio, AudioItem audioitem) {
		this$0 = audio;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfoUpdated(StreamMetadata data) {
		this$0.showTrackInfo(val$item, data);
	}

	public final void onDownloadFailed(String html, int resultCode) {
		// Only codes -3 and -1 keep the html in lastBadHtml; other codes are ignored.
		if (resultCode == -3 || resultCode == -1)
			this$0.lastBadHtml = html;
	}
}
