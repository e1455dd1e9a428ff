/*
 * Runnable that closes dialog 3 and clears the pending task and item. It fills the activity's
 * track-info fields from the item alone, title and description, with artist, album, year and
 * shoutcast left blank, then shows dialog 2 scrolled to the top.
 */
package com.mivorio.dev731714.app796868;

final class TrackInfoDialogRunnable implements Runnable
{
	final Audio621983 audio;
	final AudioItem item;
	
	TrackInfoDialogRunnable(final Audio621983 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
	
	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.currentInfoTask = null;
		this.audio.pendingItem = null;
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.infoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
    }
}
