/*
 * Completes an Audio622396 track info request for one item. It clears trackInfoTask and
 * gettingTrackInfo and refills the activity's track fields before dialog 2 opens.
 */
package com.mivorio.dev731714.app796868;

/**
 * Closes dialog 3 and then shows dialog 2 filled from item and the track info.
 */
final class Audio622396TrackInfoLoadedListener implements TrackInfoListener {
	final Audio622396 audio;
	final AudioItem item;

	@Override
	public final void onTrackInfoUpdated(StreamMetadata trackinfo) {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoTitle = item.title;
		// A null result blanks artist, album and year instead of keeping an earlier track's
		// values.
		if (trackinfo != null) {
			audio.trackInfoArtist = trackinfo.artist;
			audio.trackInfoAlbum = trackinfo.album;
			audio.trackInfoYear = trackinfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Shoutcast is always cleared, and the description always comes from the item.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.gettingTrackInfo = null;
		audio.showDialog(2);
	}

	Audio622396TrackInfoLoadedListener(Audio622396 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
}
