/*
 * Ties one AudioItem to an Audio621935. A metadata update is handed with the item to
 * showTrackInfoDialog, and a failure coded -3 or -1 keeps its text in lastHtml.
 */
package com.mivorio.dev731714.app796868;

final class Audio621935TrackInfoDownloadListener implements TrackInfoListener {
	final Audio621935 _parent;
	final AudioItem _track;

	Audio621935TrackInfoDownloadListener(Audio621935 parent, AudioItem track) {
		this._parent = parent;
		this._track = track;
	}

	@Override
	public final void onTrackInfoUpdated(StreamMetadata trackInfo) {
		_parent.showTrackInfoDialog(_track, trackInfo);
	}

	public final void onDownloadFailed(String html, int errorCode) {
		if ((errorCode == -3) || (errorCode == -1)) {
			_parent.lastHtml = html;
		}
	}
}
