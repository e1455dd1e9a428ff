package com.mivorio.dev731714.app796868;

/**
 * Opens edit dialog 2 with only the item's title and description. Artist, album, year and extra
 * are cleared first.
 */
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
		Audio621983.access$5300(this.audio);
		Audio621983.access$5500(this.audio);
		this.audio.editTitle = this.item.title;
		this.audio.editArtist = "";
		this.audio.editAlbum = "";
		this.audio.editYear = "";
		this.audio.editExtra = "";
		this.audio.editDescription = this.item.description;
		Audio621983.access$5100(this.audio);
		this.audio.editDialogShown = true;
		this.audio.showDialog(2);
    }
}
