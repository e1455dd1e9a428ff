/*
 * When a lookup finishes, clears infoTask and copies the item's title and description plus the
 * result's artist, album and year into Audio621935. It then resets the scroll and opens dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class Audio621935TrackInfoLoadedListener implements TrackInfoListener {
	final Audio621935 _parent;
	final AudioItem _track;

	Audio621935TrackInfoLoadedListener(Audio621935 parent, AudioItem track) {
		this._parent = parent;
		this._track = track;
	}

	@Override
	public final void onTrackInfoUpdated(StreamMetadata trackInfo) {
		_parent.removeDialog(3);
		_parent.infoTask = null;
		_parent.trackInfoTitle = _track.title;
		// With no result, the three tag fields become empty strings, so nothing stays from an
		// earlier item.
		if (trackInfo != null) {
			_parent.trackInfoArtist = trackInfo.artist;
			_parent.trackInfoAlbum = trackInfo.album;
			_parent.trackInfoYear = trackInfo.year;
		} else {
			_parent.trackInfoArtist = "";
			_parent.trackInfoAlbum = "";
			_parent.trackInfoYear = "";
		}
		_parent.trackInfoShoutcast = "";
		_parent.trackInfoDescription = _track.description;
		// The scroll goes back to 0 for each newly shown item, so the old position does not carry
		// over.
		_parent.trackInfoScrollY = 0;
		_parent.showingTrackInfo = true;
		// The pending item is cleared after the fields are set, unlike the fallback, which clears
		// it before filling them.
		_parent.pendingItem = null;
		_parent.showDialog(2);
	}
}
