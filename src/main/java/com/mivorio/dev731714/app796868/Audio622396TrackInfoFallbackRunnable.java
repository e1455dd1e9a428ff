package com.mivorio.dev731714.app796868;

/**
 * Same dialog change as when info is ready, but with no track info: artist, album, year and
 * shoutcast are always empty.
 */
final class Audio622396TrackInfoFallbackRunnable implements Runnable {
	final Audio622396 this$0;
	final AudioItem val$item;

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.gettingTrackInfo = null;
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

	Audio622396TrackInfoFallbackRunnable(Audio622396 audi, AudioItem audioitem) {
		this$0 = audi;
		val$item = audioitem;
	}
}
