/*
 * Runnable that shows dialog 2 for one AudioItem with only its title and description. Artist,
 * album, year and shoutcast are blanked.
 */
package com.mivorio.dev731714.app796868;

final class Audio622117ShowTrackInfoRunnable implements Runnable {
	private final AudioItem item;
	private final Audio622117 owner;

	Audio622117ShowTrackInfoRunnable(Audio622117 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.cancelTrackInfoError();
		owner.removeResultsView();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Called only after all six fields are set, and before showingTrackInfo is raised and
		// dialog 2 is shown.
		owner.populateTrackInfoDialog();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
