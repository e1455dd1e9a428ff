/*
 * Opens dialog 2 for a track using only its own title and description, after removing dialog 3 and
 * dropping infoTask and pendingItem.
 */
package com.mivorio.dev731714.app796868;

final class Audio621935TrackInfoFallbackRunnable implements Runnable {
	final Audio621935 _parent;
	final AudioItem _track;

	Audio621935TrackInfoFallbackRunnable(Audio621935 parent, AudioItem track) {
		this._parent = parent;
		this._track = track;
	}

	@Override
	public final void run() {
		_parent.removeDialog(3);
		_parent.infoTask = null;
		_parent.pendingItem = null;
		_parent.trackInfoTitle = _track.title;
		// Artist, album, year and shoutcast are blanked so an earlier track's values are not
		// shown.
		_parent.trackInfoArtist = "";
		_parent.trackInfoAlbum = "";
		_parent.trackInfoYear = "";
		_parent.trackInfoShoutcast = "";
		_parent.trackInfoDescription = _track.description;
		_parent.trackInfoScrollY = 0;
		_parent.showingTrackInfo = true;
		_parent.showDialog(2);
	}
}
