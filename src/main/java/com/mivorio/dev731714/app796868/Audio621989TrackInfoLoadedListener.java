/*
 * Fills the Audio621989 track info fields from metadata and the bound item, then opens dialog 2 in
 * place of dialog 3. Along the way it clears trackInfoTask and resets trackInfoScrollY to 0.
 */
package com.mivorio.dev731714.app796868;

final class Audio621989TrackInfoLoadedListener implements TrackInfoListener {
	final Audio621989 audio;
	final AudioItem item;

	Audio621989TrackInfoLoadedListener(Audio621989 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoUpdated(StreamMetadata trackInfo) {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoTitle = item.title;
		// Null metadata sets artist, album and year to empty strings; title and description come
		// from the item either way.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		// The pending item is cleared before the dialog opens.
		audio.trackInfoItem = null;
		audio.showDialog(2);
	}
}
