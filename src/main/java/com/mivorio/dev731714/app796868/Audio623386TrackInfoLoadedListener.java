/*
 * On arriving metadata, removes dialog 3, clears infoTask and fills Audio623386's track fields
 * from the item and the metadata. It then resets scroll, sets showingTrackInfo, clears pendingItem
 * and shows dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class Audio623386TrackInfoLoadedListener
	implements TrackInfoListener {

	final Audio623386 audio;
	final AudioItem item;
	
	Audio623386TrackInfoLoadedListener(Audio623386 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onTrackInfoUpdated(StreamMetadata trackInfo) {
		
		this.audio.removeDialog(3);

		this.audio.infoTask = null;
		
		this.audio.trackTitle = this.item.title;
		// A null trackInfo gives empty artist, album and year, so the dialog still opens for the
		// item.
		if(trackInfo != null) {
			this.audio.trackArtist = trackInfo.artist;
			this.audio.trackAlbum = trackInfo.album;
			this.audio.trackYear = trackInfo.year;
		} else {
			this.audio.trackArtist = "";
			this.audio.trackAlbum = "";
			this.audio.trackYear = "";
		}
		this.audio.trackShoutcast = "";
		this.audio.trackDescription = this.item.description;
		
		this.audio.trackInfoScrollY = 0;
		
		this.audio.showingTrackInfo = true;
		
		this.audio.pendingItem = null;

		this.audio.showDialog(2);
	}
}
