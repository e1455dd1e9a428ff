package com.mivorio.dev731714.app796868;

final class Audio621985TrackInfoFallbackRunnable implements Runnable {

	final AudioItem val$item;
	final Audio621985 this$0;

	Audio621985TrackInfoFallbackRunnable(Audio621985 wax_outer, AudioItem audioitem) {
		this$0 = wax_outer;
		val$item = audioitem;
	}

	@Override
	public final void run() {
			// Same display as with track info, but artist, album and year stay blank, and the
			// pending item is cleared before the fields are set.
			this$0.removeDialog(3);
			this$0.metadataTask = null;
			this$0.trackInfoItem = null;
			this$0.trackInfoTitle = val$item.title;
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
			this$0.trackInfoShoutcast = "";
			this$0.trackInfoDescription = val$item.description;
			this$0.trackInfoScrollY = 0;
			this$0.showingTrackInfo = true;
			this$0.showDialog(2);
	}
}
