/*
 * Applies a returned track-info result for one AudioItem to Audio622096 through its static
 * helpers, then opens dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class Audio622096TrackInfoCallback implements TrackInfoListener {
	final Audio622096 audio;
	final AudioItem item;

	Audio622096TrackInfoCallback(Audio622096 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		Audio622096.clearTrackInfoState(audio);
		audio.trackInfoTitle = item.title;
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// updateTrackInfoText runs only once every field holds this item's values.
		Audio622096.updateTrackInfoText(audio);
		audio.showingTrackInfo = true;
		Audio622096.updateTrackInfoButtons(audio);
		audio.showDialog(2);
	}
}
