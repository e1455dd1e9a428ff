package com.mivorio.dev731714.app796868;

final class TrackInfoCallback implements TrackInfoListener {
	final Audio622385 owner;
	final AudioItem item;

	TrackInfoCallback(Audio622385 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown. Null track info blanks artist, album and
		// year instead of keeping old values.
		this.owner.removeDialog(3);
		this.owner.resetTrackInfo();
		this.owner.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.updateTrackInfoDialog();
		this.owner.showingTrackInfo = true;
		this.owner.hideDebugFooter();
		this.owner.showDialog(2);
	}
}
