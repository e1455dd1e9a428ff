/*
 * When a lookup finishes, clears trackInfoTask and fills Audio621956's fields from the item and
 * the result. It then resets the scroll, clears trackInfoItem and opens dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class Audio621956TrackInfoLoadedListener implements TrackInfoListener {
	final Audio621956 outer;
	final AudioItem item;

	Audio621956TrackInfoLoadedListener(Audio621956 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfoUpdated(StreamMetadata info) {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so the earlier item's tags do not remain.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.trackInfoItem = null;
		outer.showDialog(2);
		return;
	}
}
