package com.mivorio.dev731714.app796868;

final class Audio622082$17 implements TrackInfoListener {

	private final Audio622082 audio;

	private final AudioItem item;

	Audio622082$17(final Audio622082 pAudio, final AudioItem pItem) {
		audio = pAudio;
		item = pItem;
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev731714.app796868.TrackInfoListener#trackInfoFound(com.mivorio.dev731714.app796868.TrackInfo)
	 */
	@Override
	public final void trackInfoFound(final TrackInfo trackInfo) {
		// The dialog shown during lookup is removed before the result dialog opens.
		audio.removeDialog(3);
		// Clearing first keeps values from an earlier track out of fields not set below.
		Audio622082.clearTrackInfo(audio);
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
		Audio622082.updateTrackInfoViews(audio);
		audio.showingTrackInfo = true;

		Audio622082.hideTrackInfoProgress(audio);
		// Views are filled and progress hidden before the dialog is shown.
		audio.showDialog(2);
	}
}
