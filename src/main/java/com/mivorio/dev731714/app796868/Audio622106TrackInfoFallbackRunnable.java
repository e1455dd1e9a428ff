/*
 * Opens dialog 2 for an AudioItem with no fetched details, filling the title and description from
 * the item and blanking artist, album, year and comment.
 */
package com.mivorio.dev731714.app796868;

final class Audio622106TrackInfoFallbackRunnable implements Runnable {
	final Audio622106 outer;
	final AudioItem audioItem;

	Audio622106TrackInfoFallbackRunnable(Audio622106 activity, AudioItem item) {
		this.outer = activity;
		this.audioItem = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Audio622106.access$5300(this.outer);
		// access$5500 runs before the fields here, while the loaded listener calls it after
		// setting trackInfoReady.
		Audio622106.access$5500(this.outer);
		this.outer.infoTitle = this.audioItem.title;
		this.outer.infoArtist = "";
		this.outer.infoAlbum = "";
		this.outer.infoYear = "";
		this.outer.infoComment = "";
		this.outer.infoDescription = this.audioItem.description;
		Audio622106.access$5100(this.outer);
		this.outer.trackInfoReady = true;
		this.outer.showDialog(2);
	}
}
