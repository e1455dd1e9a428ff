/*
 * When track info arrives, removes dialog 3 and clears infoTaskRef. It fills the trackInfo fields
 * from the item and the result, resets the scroll and sets showingTrackInfo. It then clears
 * pendingItem and shows dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class Audio622379TrackInfoLoadedListener implements TrackInfoListener {
	@Override
	public final void onTrackInfoUpdated(StreamMetadata trackInfo) {
		audio.removeDialog(3);
		audio.infoTaskRef = null;
    	audio.trackInfoTitle = item.title;
    	// Null info blanks artist, album and year rather than keeping the old track's values.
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
		audio.pendingItem = null;
		audio.showDialog(2);
		
	}
	Audio622379TrackInfoLoadedListener(Audio622379 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	final Audio622379 audio;
	final AudioItem item;
}
