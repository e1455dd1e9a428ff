package com.mivorio.dev731714.app796868;

final class Audio622025TrackInfoFallbackRunnable implements Runnable {

	final Audio622025 this$0;
	final AudioItem item;

	Audio622025TrackInfoFallbackRunnable(Audio622025 this$0, AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}

	@Override
	public final void run() {
		// Fallback with no track info: only the item's title and description are shown. The other
		// fields are cleared to empty strings.
		this$0.removeDialog(3);
		Audio622025.access$5300(this$0);
		Audio622025.access$5500(this$0);
		this$0.trackTitle = item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackYear = "";
		this$0.trackShoutcast = "";
		this$0.trackDescription = item.description;
		Audio622025.access$5100(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
