/*
 * Hands retrieved TrackMetadata for one AudioItem to Audio622002.handleTrackMetadata. On status
 * type -3 or -1 it stores the message in statusMessage; any other type leaves it unchanged.
 */
package com.mivorio.dev731714.app796868;

final class Audio622002TrackInfoDownloadListener
	implements MetadataRetriever.Listener {

	Audio622002TrackInfoDownloadListener(Audio622002 audio_, AudioItem item_) {
		audio = audio_;
		item = item_;
	}

	@Override
	public final void onMetadataRetrieved(TrackMetadata metadata) {
		audio.handleTrackMetadata(item, metadata);
	}

	@Override
	public final void onStatus(String msg, int type) {
		if (type == -3 || type == -1) {
			audio.statusMessage = msg;
		}
	}

	// Fields.

	final Audio622002 audio;
	final AudioItem item;

} // Audio622002TrackInfoDownloadListener
