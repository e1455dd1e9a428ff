/*
 * When track info arrives, removes dialog 3 and calls resetTrackInfo. It then fills title and
 * description from the item and artist, album and year from the result. Finally it calls
 * prepareTrackInfoView, sets showingTrackInfo, calls clearTrackInfoCache and shows dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class Audio622136TrackInfoLoadedListener implements TrackInfoListener {
	final Audio622136 audio;
	final AudioItem item;

	Audio622136TrackInfoLoadedListener(final Audio622136 audio, final AudioItem audioItem) {
		super();
		this.audio = audio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.audio.removeDialog(3);
		this.audio.resetTrackInfo();
		this.audio.trackInfoTitle = this.item.title;
		// With null info, artist, album and year become empty strings rather than staying unset.
		if (trackInfo != null) {
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.prepareTrackInfoView();
		this.audio.showingTrackInfo = true;
		this.audio.clearTrackInfoCache();
		this.audio.showDialog(2);
	}
}
