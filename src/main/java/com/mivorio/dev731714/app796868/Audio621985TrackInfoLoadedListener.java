package com.mivorio.dev731714.app796868;

final class Audio621985TrackInfoLoadedListener implements TrackInfoListener {

	final AudioItem val$item;
	final Audio621985 this$0;

	Audio621985TrackInfoLoadedListener(Audio621985 wax_outer, AudioItem audioitem) {
		this$0 = wax_outer;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfoUpdated(StreamMetadata trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown. A null trackInfo blanks artist, album and
		// year, while title and description always come from the item.
		this$0.removeDialog(3);
		this$0.metadataTask = null;
		this$0.trackInfoTitle = val$item.title;
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.trackInfoItem = null;
		this$0.showDialog(2);
	}
}
