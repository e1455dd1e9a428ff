/*
 * Shows the track info dialog using only the item's title and description, blanking artist, album,
 * year and shoutcast, after removing dialog 3 and hiding the loading indicator.
 */
package com.mivorio.dev731714.app796868;

final class ShowTrackInfoRunnable implements Runnable {
		final AudioItem item;
		final Audio621946 audio;

		ShowTrackInfoRunnable(Audio621946 audio, final AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void run() {
			audio.removeDialog(3);
			audio.hideTrackInfoLoading();
			audio.prepareTrackInfoDialog();
			audio.trackTitle = item.title;
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
			audio.trackShoutcast = "";
			audio.trackDescription = item.description;
			audio.refreshTrackInfoViews();
			audio.showingTrackInfo = true;
			audio.showDialog(2);
		}
	}
