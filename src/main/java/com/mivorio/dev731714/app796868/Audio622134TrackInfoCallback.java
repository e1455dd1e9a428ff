/*
 * Applies loaded metadata for one item. It closes dialog 3, hides the loading state, sets the
 * title and description from the item and the tags from the result, updates the views, refreshes
 * the list and opens dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class Audio622134TrackInfoCallback implements TrackMetadataCallback {

	final Audio622134 audio;
	final AudioItem item;

	Audio622134TrackInfoCallback(Audio622134 Audio622134,
			AudioItem AudioItem) {
		audio = Audio622134;
		item = AudioItem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackInfo) {
		audio.removeDialog(3);
		audio.hideTrackInfoLoading();
		audio.trackInfoTitle = item.title;
		// A null result gives empty artist, album and year; shoutcast is empty in both cases.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.refreshTrackInfoList();
		audio.showDialog(2);
	}
}
