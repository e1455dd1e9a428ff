/*
 * Handles the track info result for the one item captured at construction. It clears the owner's
 * infoLoader and trackInfoItem, copies the result into the Audio622385 track fields and then opens
 * dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class Audio622385TrackInfoCallback implements TrackInfoListener {
	final Audio622385 owner;
	final AudioItem item;

	Audio622385TrackInfoCallback(Audio622385 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoUpdated(StreamMetadata trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown. Null track info blanks artist, album and
		// year instead of keeping old values.
		this.owner.removeDialog(3);
		this.owner.infoLoader = null;
		this.owner.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		// Shoutcast is blanked on every call, and the description comes from the item, never from
		// trackInfo.
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		// The scroll position goes back to 0 for each new dialog.
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.trackInfoItem = null;
		this.owner.showDialog(2);
	}
}
