/*
 * Receives the metadata result for one item and closes dialog 3. It copies the item's title and
 * description and the result's artist, album and year into the activity, then opens dialog 2.
 */
package com.mivorio.dev731714.app796868;

	final class Audio622116TrackInfoLoadedListener implements TrackInfoListener {

		final Audio622116 activity;

		final AudioItem item;

		Audio622116TrackInfoLoadedListener(final Audio622116 activity, final AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onTrackInfoUpdated(final StreamMetadata trackInfo) {
			activity.removeDialog(3);
			activity.infoTask = null;
			activity.trackInfoTitle = item.title;
			// With a null result the tags are blanked, so values from an earlier track are not
			// shown.
			if (trackInfo != null) {
				activity.trackInfoArtist = trackInfo.artist;
				activity.trackInfoAlbum = trackInfo.album;
				activity.trackInfoYear = trackInfo.year;
			} else {
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";
			}
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;

			activity.trackInfoScrollY = 0;
			activity.showingTrackInfo = true;
			// pendingItem is cleared only after every field is set, just before the dialog opens.
			activity.pendingItem = null;
			activity.showDialog(2);
		}
	}
