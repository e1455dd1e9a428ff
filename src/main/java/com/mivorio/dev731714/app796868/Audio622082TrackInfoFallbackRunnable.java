/*
 * Opens dialog 2 from the item's title and description alone. It removes dialog 3, clears
 * trackInfoTask and pendingTrackInfoItem, blanks artist, album, year and shoutcast, and sets
 * trackInfoScrollY to 0.
 */
package com.mivorio.dev731714.app796868;

final class Audio622082TrackInfoFallbackRunnable implements Runnable {

	private final Audio622082 audio;

	private final AudioItem item;

	Audio622082TrackInfoFallbackRunnable(final Audio622082 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.pendingTrackInfoItem = null;
		audio.trackInfoTitle =  item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription =  item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
