/*
 * When run, removes dialog 3 and then opens dialog 2 for the bound item, using only the item's
 * title and description.
 */
package com.mivorio.dev731714.app796868;

final class Audio623425TrackInfoFallbackRunnable implements Runnable {
	final Audio623425 audio;
	final AudioItem item;
	
	Audio623425TrackInfoFallbackRunnable(Audio623425 audio,AudioItem item){
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Audio623425.access$5300(this.audio);
		Audio623425.access$5500(this.audio);
		this.audio.infoTitle = this.item.title;
		// Artist, album, genre and comment are blanked so that no values from an earlier track are
		// shown.
		this.audio.infoArtist = "";
		this.audio.infoAlbum = "";
		this.audio.infoGenre = "";
		this.audio.infoComment = "";
		this.audio.infoDescription = this.item.description;
		Audio623425.access$5100(this.audio);
		// Set before showDialog(2), as in the listener path.
		this.audio.trackInfoLoaded = true;
		this.audio.showDialog(2);
	}
}
