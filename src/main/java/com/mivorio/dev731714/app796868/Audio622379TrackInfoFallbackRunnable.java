/*
 * Handles the case where no track info is available. Removes dialog 3 and clears infoTaskRef and
 * pendingItem. It sets title and description from the item with every other field empty, resets
 * the scroll and shows dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class Audio622379TrackInfoFallbackRunnable implements Runnable {
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.infoTaskRef = null;
		audio.pendingItem = null;
    	audio.trackInfoTitle = item.title;
    	audio.trackInfoArtist = "";
    	audio.trackInfoAlbum = "";
    	audio.trackInfoYear = "";
    	audio.trackInfoShoutcast = "";
    	audio.trackInfoDescription = item.description;
    	audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		
	}

	Audio622379TrackInfoFallbackRunnable(Audio622379 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	final Audio622379 audio;
	final AudioItem item;
}
