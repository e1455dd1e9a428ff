/*
 * TrackInfoListener that removes dialog 3 and fills the activity's track info fields from the item
 * and the returned StreamMetadata, then clears the pending item and shows dialog 2.
 */
package com.mivorio.dev731714.app796868;

	final class Audio622368TrackInfoCallback implements TrackInfoListener {
		Audio622368 outer;
		final private AudioItem item;

		Audio622368TrackInfoCallback(Audio622368 activity, AudioItem item) {
			outer = activity;

			this.item = item;
		}

		@Override
		public void onTrackInfoUpdated(StreamMetadata trackInfo) {
			outer.removeDialog(3);
        	outer.currentTask = null;
        	outer.trackInfoTitle = item.title;
        	// A null trackInfo leaves artist, album and year blank, while the title and
        	// description still come from the item.
        	if (trackInfo != null) {
	        	outer.trackInfoArtist = trackInfo.artist;
	        	outer.trackInfoAlbum = trackInfo.album;
	        	outer.trackInfoYear = trackInfo.year;
        	}
        	else {
        		outer.trackInfoArtist = "";
        		outer.trackInfoAlbum = "";
        		outer.trackInfoYear = "";
        	}
        	outer.trackInfoShoutcast = "";
        	outer.trackInfoDescription = item.description;
        	// All fields are set before the scroll is reset and the dialog shown.
        	outer.trackInfoScrollY = 0;
        	outer.showingTrackInfo = true;
        	outer.pendingItem = null;
			outer.showDialog(2);
		}
	}
