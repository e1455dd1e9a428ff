package com.mivorio.dev731714.app796868;

final class Audio621985TrackInfoDownloadListener implements TrackInfoListener {

	final AudioItem val$item;
	final Audio621985 this$0;

	Audio621985TrackInfoDownloadListener(Audio621985 wax_outer, AudioItem audioitem) {
		this$0 = wax_outer;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfoUpdated(StreamMetadata trackInfo) {
		this$0.showTrackInfo(val$item, trackInfo);
	}

	final public void onDownloadFailed(String web, int responseCode) {
		// Only codes -3 and -1 replace lastHtmlSnapshot; any other code keeps the previous
		// snapshot.
		if (responseCode == -3 || responseCode == -1) this$0.lastHtmlSnapshot = web;
	}
}
