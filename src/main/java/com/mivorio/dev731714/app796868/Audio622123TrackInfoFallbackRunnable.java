/*
 * Opens dialog 2 for an item without metadata. It closes dialog 3, calls the owner's access
 * methods, sets the title and description from the item, and blanks artist, album, genre and
 * comment before setting showingTrackInfo.
 */
package com.mivorio.dev731714.app796868;

final class Audio622123TrackInfoFallbackRunnable
	implements Runnable
{
	final Audio622123 activity;
	final AudioItem item;

	Audio622123TrackInfoFallbackRunnable(Audio622123 audio622123, AudioItem audioitem)
	{
		activity = audio622123;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Audio622123.access$5300(activity);
		Audio622123.access$5500(activity);
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoGenre = "";
		activity.infoComment = "";
		activity.infoDescription = item.description;
		Audio622123.access$5100(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
