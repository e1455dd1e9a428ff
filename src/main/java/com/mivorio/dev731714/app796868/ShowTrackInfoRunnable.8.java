package com.mivorio.dev731714.app796868;

	final class ShowTrackInfoRunnable implements Runnable {
		Audio622368 outer;
		final private AudioItem item;

		ShowTrackInfoRunnable(Audio622368 activity, AudioItem item) {
			this.outer = activity;

			this.item = item;
		}

		@Override
		public void run() {
			// Same display steps as TrackInfoCallback with no track info: artist, album and year
			// are blanked so earlier values do not show.
			outer.removeDialog(3);
        	outer.disableStreamingIconAnimation();
        	outer.hidePlayButton();
        	outer.trackInfoTitle = item.title;
        	outer.trackInfoArtist = "";
        	outer.trackInfoAlbum = "";
        	outer.trackInfoYear = "";
        	outer.trackInfoShoutcast = "";
        	outer.trackInfoDescription = item.description;
        	outer.setTrackInfoOnDisplay();
        	outer.showingTrackInfo = true;
	        outer.showDialog(2);
		}
	}
