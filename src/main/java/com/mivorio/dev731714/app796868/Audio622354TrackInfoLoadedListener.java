/*
 * When track info arrives, removes dialog 3 and calls access$5300. It fills the info fields from
 * the item and the result, then calls access$5100, sets infoAvailable, calls access$5500 and shows
 * dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class Audio622354TrackInfoLoadedListener implements TrackInfoListener {

	final AudioItem item;

	final Audio622354 audio;

	Audio622354TrackInfoLoadedListener(Audio622354 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void onTrackInfo(final TrackInfo info) {
		audio.removeDialog(3);
		Audio622354.access$5300(this.audio);

		this.audio.infoTitle = item.title;
		// Null info leaves artist, album and year as empty strings.
		if (info != null) {
			this.audio.infoArtist = info.artist;
			this.audio.infoAlbum = info.album;
			this.audio.infoYear = info.year;
		} else {
			this.audio.infoArtist = "";
			this.audio.infoAlbum = "";
			this.audio.infoYear = "";
		}

		this.audio.infoComment = "";
		this.audio.infoUrl = item.url;
		Audio622354.access$5100(this.audio);
		this.audio.infoAvailable = true;
		Audio622354.access$5500(this.audio);
		this.audio.showDialog(2);
	}
}
