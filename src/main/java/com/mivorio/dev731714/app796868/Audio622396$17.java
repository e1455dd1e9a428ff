package com.mivorio.dev731714.app796868;

/**
 * Closes dialog 3 and then shows dialog 2 filled from val$item and the track info.
 */
final class Audio622396$17 implements TrackInfoListener {
	final Audio622396 this$0;
	final AudioItem val$item;

	@Override
	public final void onTrackInfoReady(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		Audio622396.access$5300(this$0);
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
		Audio622396.access$5100(this$0);
		this$0.showingTrackInfo = true;
		Audio622396.access$5500(this$0);
		this$0.showDialog(2);
	}

	Audio622396$17(Audio622396 audio, AudioItem audioitem) {
		this$0 = audio;
		val$item = audioitem;
	}
}
