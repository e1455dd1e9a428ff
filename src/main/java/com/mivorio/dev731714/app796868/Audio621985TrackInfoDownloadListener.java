/*
 * Forwards a metadata download to Audio621985: updated metadata goes to showTrackInfo with the
 * item captured at construction, and failure codes -3 or -1 store the returned text in
 * lastHtmlSnapshot.
 */
package com.mivorio.dev731714.app796868;

final class Audio621985TrackInfoDownloadListener implements TrackInfoListener {

	final AudioItem item;
	final Audio621985 audio;

	Audio621985TrackInfoDownloadListener(Audio621985 wax_outer, AudioItem audioitem) {
		this.audio = wax_outer;
		this.item = audioitem;
	}

	@Override
	public final void onTrackInfoUpdated(StreamMetadata trackInfo) {
		audio.showTrackInfo(item, trackInfo);
	}

	final public void onDownloadFailed(String web, int responseCode) {
		// Only codes -3 and -1 replace lastHtmlSnapshot; any other code keeps the previous
		// snapshot.
		if (responseCode == -3 || responseCode == -1) audio.lastHtmlSnapshot = web;
	}
}
