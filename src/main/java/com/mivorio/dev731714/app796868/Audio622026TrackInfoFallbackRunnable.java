/*
 * Fallback Runnable that opens dialog 2 with the item's title and description, blanking artist,
 * album, genre and comment.
 */
package com.mivorio.dev731714.app796868;

final class Audio622026TrackInfoFallbackRunnable implements Runnable {
	final Audio622026 outer;
	final AudioItem item;

	Audio622026TrackInfoFallbackRunnable(Audio622026 audio, AudioItem audioItem) {
		this.outer = audio;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.hideAllCustomViews();
		// Called here before the fields are set, while the loaded listener calls it after them.
		outer.setTrackLabelPosition();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoGenre = "";
		outer.trackInfoComment = "";
		outer.trackInfoDescription = item.description;
		outer.adjustDisplayVoteStatus();
		outer.trackInfoShown = true;
		outer.showDialog(2);
	}
}
