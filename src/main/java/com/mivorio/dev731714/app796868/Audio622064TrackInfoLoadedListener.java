package com.mivorio.dev731714.app796868;

/**
 * Fills the track info fields for one item and shows dialog 2 in place of dialog 3.
 */
final class Audio622064TrackInfoLoadedListener implements TrackInfoListener {
	final Audio622064 this$0;
	final AudioItem val$item;
	
	Audio622064TrackInfoLoadedListener(Audio622064 audio622064, AudioItem audioitem) {
		this$0 = audio622064;
		val$item = audioitem;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		this$0.resetTrackInfoDialog();
		this$0.trackTitle = val$item.title;
		// Title and description always come from the item. Artist, album and year come from
		// trackinfo, or are empty when it is null.
		if (trackinfo != null) {
			this$0.trackArtist = trackinfo.artist;
			this$0.trackAlbum = trackinfo.album;
			this$0.trackYear = trackinfo.year;
		} else {
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackYear = "";
		}
		this$0.trackShoutcast = "";
		this$0.trackDescription = val$item.description;
		// The views are refreshed before the dialog is shown, so it opens with the new values.
		this$0.refreshTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.hideTrackInfoOverlay();
		this$0.showDialog(2);
	}
}
