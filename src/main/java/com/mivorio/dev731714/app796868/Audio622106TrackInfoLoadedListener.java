/*
 * Applies a track-info result for one AudioItem to Audio622106, filling the info fields and
 * opening dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class Audio622106TrackInfoLoadedListener implements TrackInfoListener {
	final Audio622106 outer;
	final AudioItem audioItem;

	Audio622106TrackInfoLoadedListener(Audio622106 activity, AudioItem item) {
		this.outer = activity;
		this.audioItem = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.outer.removeDialog(3);
		Audio622106.access$5300(this.outer);
		this.outer.infoTitle = this.audioItem.title;
		if (trackInfo != null) {
			this.outer.infoArtist = trackInfo.artist;
			this.outer.infoAlbum = trackInfo.album;
			this.outer.infoYear = trackInfo.year;
		} else {
			this.outer.infoArtist = "";
			this.outer.infoAlbum = "";
			this.outer.infoYear = "";
		}
		this.outer.infoComment = "";
		this.outer.infoDescription = this.audioItem.description;
		// access$5100 runs only after every field is set, and trackInfoReady is true before
		// showDialog(2).
		Audio622106.access$5100(this.outer);
		this.outer.trackInfoReady = true;
		Audio622106.access$5500(this.outer);
		this.outer.showDialog(2);
	}
}
