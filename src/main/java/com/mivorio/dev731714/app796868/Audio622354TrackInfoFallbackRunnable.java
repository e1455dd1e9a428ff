/*
 * Handles the case where no track info is available. Removes dialog 3 and runs access$5300 and
 * access$5500. It then sets infoTitle and infoUrl from the item, with artist, album, year and
 * comment empty. Finally it calls access$5100, sets infoAvailable and shows dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class Audio622354TrackInfoFallbackRunnable implements Runnable {

	final AudioItem item;

	final Audio622354 audio;

	Audio622354TrackInfoFallbackRunnable(Audio622354 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void run() {
		audio.removeDialog(3);
		Audio622354.access$5300(this.audio);
		Audio622354.access$5500(this.audio);

		this.audio.infoTitle = item.title;
		this.audio.infoArtist = "";
		this.audio.infoAlbum = "";
		this.audio.infoYear = "";
		this.audio.infoComment = "";
		this.audio.infoUrl = item.url;
		Audio622354.access$5100(this.audio);
		this.audio.infoAvailable = true;
		this.audio.showDialog(2);
	}
}
