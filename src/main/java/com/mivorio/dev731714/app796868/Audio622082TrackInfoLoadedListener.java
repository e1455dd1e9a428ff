package com.mivorio.dev731714.app796868;

final class Audio622082TrackInfoLoadedListener implements TrackInfoListener {

	private final Audio622082 audio;

	private final AudioItem item;

	Audio622082TrackInfoLoadedListener(final Audio622082 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev731714.app796868.TrackInfoListener#onTrackInfoUpdated(com.mivorio.dev731714.app796868.StreamMetadata)
	 */
	@Override
	public final void onTrackInfoUpdated(final StreamMetadata trackInfo) {
		// The dialog shown during lookup is removed before the result dialog opens.
		audio.removeDialog(3);
		// The finished lookup task is let go before the fields are set.
		audio.trackInfoTask = null;
		audio.trackInfoTitle =  item.title;
		// trackInfo may be null. The fields are then blanked, while title and description still
		// come from the item.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription =  item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;

		audio.pendingTrackInfoItem = null;
		// The scroll is reset and the pending item cleared before the dialog is shown.
		audio.showDialog(2);
	}
}
