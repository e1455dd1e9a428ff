/*
 * Stores a metadata result for one item in the owner's trackInfo fields, taking the title and
 * description from the item. It then opens dialog 2, after closing dialog 3 and clearing
 * trackInfoTask.
 */
package com.mivorio.dev731714.app796868;

final class Audio622130TrackInfoLoadedListener implements TrackInfoListener {
	final Audio622130 owner;
	final AudioItem item;
	
	Audio622130TrackInfoLoadedListener(Audio622130 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoUpdated(StreamMetadata trackinfo) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		// Null blanks artist, album and year; pendingAudioItem is cleared only once all fields are
		// set.
		if(trackinfo != null) {
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingAudioItem = null;
		owner.showDialog(2);
	}
}
