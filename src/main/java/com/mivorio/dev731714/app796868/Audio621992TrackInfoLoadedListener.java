/*
 * Writes a loaded TrackInfo into the Audio621992 fields and opens dialog 2 in place of dialog 3.
 * access$5300 runs before the fields are set, access$5100 runs after them, and access$5500 runs
 * after showingTrackInfo is set.
 */
package com.mivorio.dev731714.app796868;

final class Audio621992TrackInfoLoadedListener implements TrackInfoListener 
{
	Audio621992TrackInfoLoadedListener(Audio621992 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	final Audio621992 audio;
	final AudioItem item;
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		Audio621992.access$5300(audio);
		audio.trackInfoTitle = item.title;
		// A null trackInfo gives empty artist, album and year.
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
		Audio621992.access$5100(audio);
		audio.showingTrackInfo = true;
		Audio621992.access$5500(audio);
		audio.showDialog(2);
	}
}
