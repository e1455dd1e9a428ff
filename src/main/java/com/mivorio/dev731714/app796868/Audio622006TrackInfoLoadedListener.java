/*
 * Applies a StreamMetadata result for one AudioItem to an Audio622006. It removes dialog 3, clears
 * currentTask and pendingItem, fills the trackInfo fields, resets trackInfoScrollY to 0, sets
 * trackInfoShowing and shows dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class Audio622006TrackInfoLoadedListener implements TrackInfoListener {
	final Audio622006 owner;
	final AudioItem item;

	Audio622006TrackInfoLoadedListener(Audio622006 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoUpdated(StreamMetadata info) {
		owner.removeDialog(3);
		owner.currentTask = null;
		owner.trackInfoTitle = item.title;
		// A null result gives empty artist, album and year.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.trackInfoShowing = true;
		owner.pendingItem = null;
		owner.showDialog(2);
	}
}
