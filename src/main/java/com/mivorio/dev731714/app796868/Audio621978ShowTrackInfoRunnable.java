/*
 * Opens dialog 2 for an item with no lookup result. Title and description come from the item,
 * while artist, album, year and notes are blanked. access$5300 and access$5500 run before the
 * fields are set.
 */
package com.mivorio.dev731714.app796868;

final class Audio621978ShowTrackInfoRunnable implements Runnable {
	final Audio621978 activity;
	final AudioItem item;


	Audio621978ShowTrackInfoRunnable(Audio621978 aActivity, AudioItem anItem) {
		activity = aActivity;
		item = anItem;
	}


	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio621978.access$5300(activity);
		Audio621978.access$5500(activity);
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoYear = "";
		activity.infoNotes = "";
		activity.infoDescription = item.description;
		Audio621978.access$5100(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
