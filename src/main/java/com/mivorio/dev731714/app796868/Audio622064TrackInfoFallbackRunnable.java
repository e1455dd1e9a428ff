package com.mivorio.dev731714.app796868;

/**
 * Shows track info from the item alone. Title and description are set, and every looked-up field
 * is cleared.
 */
final class Audio622064TrackInfoFallbackRunnable implements Runnable {
	final Audio622064 this$0;
	final AudioItem val$item;
	
	Audio622064TrackInfoFallbackRunnable(Audio622064 audio622064, AudioItem audioitem) {
		this$0 = audio622064;
		val$item = audioitem;
	}
	
	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.resetTrackInfoDialog();
		this$0.hideTrackInfoOverlay();
		this$0.trackTitle = val$item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackYear = "";
		this$0.trackShoutcast = "";
		this$0.trackDescription = val$item.description;
		// The views are refreshed before showingTrackInfo is set and the dialog is shown.
		this$0.refreshTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
