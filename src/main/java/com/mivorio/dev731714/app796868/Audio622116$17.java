package com.mivorio.dev731714.app796868;

	final class Audio622116$17 implements TrackInfoListener {

		final Audio622116 activity;

		final AudioItem item;

		Audio622116$17(final Audio622116 activity, final AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onTrackInfo(final TrackInfo trackInfo) {
			// Dialog 3 is removed first. The info fields are all set before dialog 2 is shown.
			activity.removeDialog(3);
			Audio622116.access$5300(activity);
			activity.trackInfoTitle = item.title;
			// A null result still opens the dialog, with artist, album and year emptied instead of
			// kept from an earlier item.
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

			Audio622116.access$5100(activity);
			activity.showingTrackInfo = true;
			Audio622116.access$5500(activity);
			activity.showDialog(2);
		}
	}
