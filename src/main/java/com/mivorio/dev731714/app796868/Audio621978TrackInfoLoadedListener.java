/*
 * Fills Audio621978's info fields for one item after a lookup: title and description from the
 * item, artist, album and year from the result, and notes blanked. access$5100 and access$5500
 * then run before dialog 2 opens.
 */
package com.mivorio.dev731714.app796868;

final class Audio621978TrackInfoLoadedListener implements TrackInfoListener {
	final Audio621978 activity;
	final AudioItem item;


	Audio621978TrackInfoLoadedListener(Audio621978 aActivity, AudioItem anItem) {
		activity = aActivity;
		item = anItem;
	}


	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		Audio621978.access$5300(activity);
		activity.infoTitle = item.title;
		// Null blanks the three tag fields.
		if (trackInfo != null) {
			activity.infoArtist = trackInfo.artist;
			activity.infoAlbum = trackInfo.album;
			activity.infoYear = trackInfo.year;
		} else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoYear = "";
		}
		activity.infoNotes = "";
		activity.infoDescription = item.description;
		Audio621978.access$5100(activity);
		activity.showingTrackInfo = true;
		Audio621978.access$5500(activity);
		activity.showDialog(2);
	}
}
