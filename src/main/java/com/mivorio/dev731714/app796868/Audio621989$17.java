package com.mivorio.dev731714.app796868;

final class Audio621989$17 implements TrackInfoListener {
	final Audio621989 audio;
	final AudioItem item;

	Audio621989$17(Audio621989 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown with the new text.
		audio.removeDialog(3);
		Audio621989.clearTrackInfo(audio);
		audio.trackInfoTitle = item.title;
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
		Audio621989.updateTrackInfoText(audio);
		audio.showingTrackInfo = true;
		// Refresh is stopped before the dialog opens, so the text is not replaced while it is
		// shown.
		Audio621989.stopTrackInfoRefresh(audio);
		audio.showDialog(2);
	}
}
