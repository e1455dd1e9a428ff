package com.mivorio.dev731714.app796868;

final class Audio622025TrackInfoLoadedListener implements TrackInfoListener {

	final Audio622025 this$0;

    final AudioItem item;

	Audio622025TrackInfoLoadedListener(Audio622025 this$0, AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}
    
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		this$0.removeDialog(3);
		Audio622025.access$5300(this$0);
	    this$0.trackTitle = item.title;
	    // When trackInfo is null, artist, album and year become empty strings, never null.
	    if (trackInfo != null) {
			this$0.trackArtist = trackInfo.artist;
			this$0.trackAlbum = trackInfo.album;
			this$0.trackYear = trackInfo.year;
		} else {
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackYear = "";
		}
		this$0.trackShoutcast = "";
		this$0.trackDescription = item.description;
		Audio622025.access$5100(this$0);
		this$0.showingTrackInfo = true;
		Audio622025.access$5500(this$0);
		this$0.showDialog(2);
	}
}
