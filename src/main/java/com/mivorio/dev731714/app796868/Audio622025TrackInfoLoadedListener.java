/*
 * Fills Audio622025's track fields from a TrackInfo result and its item, and calls access$5100
 * once they are set. It then marks showingTrackInfo, calls access$5500 and shows dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class Audio622025TrackInfoLoadedListener implements TrackInfoListener {

	final Audio622025 audio;

    final AudioItem item;

	Audio622025TrackInfoLoadedListener(Audio622025 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
    
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		Audio622025.access$5300(audio);
	    audio.trackTitle = item.title;
	    // A null result leaves artist, album and year empty, and shoutcast is cleared in either
	    // case.
	    if (trackInfo != null) {
			audio.trackArtist = trackInfo.artist;
			audio.trackAlbum = trackInfo.album;
			audio.trackYear = trackInfo.year;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		Audio622025.access$5100(audio);
		audio.showingTrackInfo = true;
		Audio622025.access$5500(audio);
		audio.showDialog(2);
	}
}
