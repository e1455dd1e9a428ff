/*
 * Runnable that clears dialog 3 and any pending task, fills the activity's track info fields from
 * the item's title and description only, with artist, album, year and shoutcast left blank, then
 * shows dialog 2 at scroll 0.
 */
package com.mivorio.dev731714.app796868;

	final class Audio622368ShowTrackInfoRunnable implements Runnable {
		Audio622368 outer;
		final private AudioItem item;

		Audio622368ShowTrackInfoRunnable(Audio622368 activity, AudioItem item) {
			this.outer = activity;

			this.item = item;
		}

		@Override
		public void run() {
			outer.removeDialog(3);
        	outer.currentTask = null;
        	outer.pendingItem = null;
        	outer.trackInfoTitle = item.title;
        	outer.trackInfoArtist = "";
        	outer.trackInfoAlbum = "";
        	outer.trackInfoYear = "";
        	outer.trackInfoShoutcast = "";
        	outer.trackInfoDescription = item.description;
        	outer.trackInfoScrollY = 0;
        	outer.showingTrackInfo = true;
	        outer.showDialog(2);
		}
	}
