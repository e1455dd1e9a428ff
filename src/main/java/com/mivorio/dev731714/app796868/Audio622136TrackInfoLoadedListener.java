package com.mivorio.dev731714.app796868;

final class Audio622136TrackInfoLoadedListener implements TrackInfoListener {
	final Audio622136 this$0;
	final AudioItem val$item;

	Audio622136TrackInfoLoadedListener(final Audio622136 this$0, final AudioItem audioItem) {
		super();
		this.this$0 = this$0;
		this.val$item = audioItem;
	}

	/**
	 * Fields are reset before being filled. A null trackInfo leaves artist, album and year as
	 * empty strings rather than null, and the shoutcast field is always emptied. The cache is
	 * cleared only after the view is prepared.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		this.this$0.resetTrackInfo();
		this.this$0.trackInfoTitle = this.val$item.title;
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.prepareTrackInfoView();
		this.this$0.showingTrackInfo = true;
		this.this$0.clearTrackInfoCache();
		this.this$0.showDialog(2);
	}
}
