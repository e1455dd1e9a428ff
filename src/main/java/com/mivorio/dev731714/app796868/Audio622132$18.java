package com.mivorio.dev731714.app796868;

/**
 * Fallback display that shows only the item's own title and description.
 */
final class Audio622132$18 implements Runnable {
		
	final Audio622132 audio;
	final AudioItem item;
	
	Audio622132$18(Audio622132 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Audio622132.clearTrackInfo(audio);
		// Unlike the lookup listener, this updates the flags before the fields are set.
		Audio622132.updateTrackInfoFlags(audio);
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		Audio622132.refreshTrackInfoView(audio);
		audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
