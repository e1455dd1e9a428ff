/*
 * Listener that receives TrackInfo for a captured item and shows it in dialog 2 on Audio622026.
 * Dialog 3 is removed first. Title and description always come from the item, while artist, album
 * and genre come from the result.
 */
package com.mivorio.dev731714.app796868;

final class Audio622026TrackInfoLoadedListener implements TrackInfoListener {
	final Audio622026 outer;
	final AudioItem item;

	Audio622026TrackInfoLoadedListener(Audio622026 audio, AudioItem audioItem) {
		this.outer = audio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.hideAllCustomViews();
		outer.trackInfoTitle = item.title;
		// A null trackInfo blanks artist, album and genre so values from an earlier track do not
		// remain.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoGenre = trackInfo.genre;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoGenre = "";
		}
		// The comment text is blanked on every call, whatever the result holds.
		outer.trackInfoComment = "";
		outer.trackInfoDescription = item.description;
		outer.adjustDisplayVoteStatus();
		outer.trackInfoShown = true;
		outer.setTrackLabelPosition();
		outer.showDialog(2);
	}
}
