/*
 * On receiving stream metadata for one item, it removes dialog 3, clears the metadata task and
 * pending item, and shows dialog 2. Artist, album and year come from the metadata, or become empty
 * strings when the metadata is null, while the title and description always come from the item.
 */
package com.mivorio.dev731714.app796868;

final class Audio622019TrackInfoListener implements TrackInfoListener {
	
	private final Audio622019 audio;
	private AudioItem item;
	
	Audio622019TrackInfoListener(Audio622019 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoUpdated(StreamMetadata info) {
			audio.removeDialog(3);
			audio.metadataTask = null;
			audio.trackInfoTitle = item.title;
			if (info != null) {
				audio.trackInfoArtist = info.artist;
				audio.trackInfoAlbum = info.album;
				audio.trackInfoYear = info.year;
			}
			else {
				audio.trackInfoArtist = "";
				audio.trackInfoAlbum = "";
				audio.trackInfoYear = "";
			}
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			audio.trackInfoScrollY = 0;
			audio.showingTrackInfo = true;
			audio.pendingTrackItem = null;
			audio.showDialog(2);
	}
}
