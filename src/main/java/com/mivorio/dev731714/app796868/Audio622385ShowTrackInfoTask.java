/*
 * Resets the owner's track-info fields so that only the item's title and description show,
 * clearing the loader, cached item, other text fields and scroll position, then replaces dialog 3
 * with dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class Audio622385ShowTrackInfoTask implements Runnable {
	final Audio622385 owner;
	final AudioItem item;

	Audio622385ShowTrackInfoTask(Audio622385 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.infoLoader = null;
		this.owner.trackInfoItem = null;
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
