package com.mivorio.dev731714.app796868;

final class Audio622006TrackInfoFallbackRunnable implements Runnable {
	final Audio622006 owner;
	final AudioItem item;

	Audio622006TrackInfoFallbackRunnable(Audio622006 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.currentTask = null;
		// Unlike the listener version, the lookup item is cleared before the fields are filled,
		// and only the title and description are set.
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.trackInfoShowing = true;
		owner.showDialog(2);
	}
}
