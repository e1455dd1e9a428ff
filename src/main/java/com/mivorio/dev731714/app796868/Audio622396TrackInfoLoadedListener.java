package com.mivorio.dev731714.app796868;

/**
 * Closes dialog 3 and then shows dialog 2 filled from val$item and the track info.
 */
final class Audio622396TrackInfoLoadedListener implements TrackInfoListener {
	final Audio622396 this$0;
	final AudioItem val$item;

	@Override
	public final void onTrackInfoUpdated(StreamMetadata trackinfo) {
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.trackInfoTitle = val$item.title;
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.gettingTrackInfo = null;
		this$0.showDialog(2);
	}

	Audio622396TrackInfoLoadedListener(Audio622396 audio, AudioItem audioitem) {
		this$0 = audio;
		val$item = audioitem;
	}
}
