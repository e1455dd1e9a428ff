/*
 * When track info loads, closes dialog 3, fills the activity's info fields from the item and the
 * loaded info, then opens dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class Audio623425TrackInfoLoadedListener implements TrackInfoListener {
	final Audio623425 audio;
	final AudioItem item;
	
	Audio623425TrackInfoLoadedListener(Audio623425 audio,AudioItem item) {
		this.audio=audio;
		this.item=item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		this.audio.removeDialog(3);
		Audio623425.access$5300(this.audio);
		this.audio.infoTitle = this.item.title;
		// A null info still opens dialog 2, with artist, album and genre left blank.
		if(info!=null){
			this.audio.infoArtist = info.artist;
			this.audio.infoAlbum = info.album;
			this.audio.infoGenre = info.genre;
		}else{
			this.audio.infoArtist = "";
			this.audio.infoAlbum = "";
			this.audio.infoGenre = "";
		}
		this.audio.infoComment = "";
		this.audio.infoDescription = this.item.description;
		Audio623425.access$5100(this.audio);
		this.audio.trackInfoLoaded = true;
		Audio623425.access$5500(this.audio);
		// Every info field is assigned before this call, so dialog 2 shows the new values.
		this.audio.showDialog(2);
	}
}
