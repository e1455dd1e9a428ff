/*
 * Applies a loaded TrackInfo to the Audio621990 info fields and opens dialog 2 in place of dialog
 * 3. resetTrackInfo runs before the fields are written and updateTrackInfo runs after them.
 * clearSelection runs only after trackInfoShown is set.
 */
package com.mivorio.dev731714.app796868;

final class Audio621990TrackInfoLoadedListener implements TrackInfoListener{
	
	final Audio621990 activity;
	final AudioItem item;
	
	Audio621990TrackInfoLoadedListener(Audio621990 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		Audio621990.resetTrackInfo(this.activity);
		this.activity.infoTitle = item.title;
		// A null trackInfo blanks artist, album and genre; title and path still come from the
		// item.
		if (trackInfo != null) {
			this.activity.infoArtist = trackInfo.artist;
			this.activity.infoAlbum = trackInfo.album;
			this.activity.infoGenre = trackInfo.genre;
		} else {
			this.activity.infoArtist = "";
			this.activity.infoAlbum = "";
			this.activity.infoGenre = "";
		}
		this.activity.infoComment = "";
		this.activity.infoPath = item.path;
		Audio621990.updateTrackInfo(this.activity);
		this.activity.trackInfoShown = true;
		Audio621990.clearSelection(this.activity);
		this.activity.showDialog(2);
	}
	
}
