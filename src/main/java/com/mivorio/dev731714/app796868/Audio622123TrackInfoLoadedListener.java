/*
 * Takes the lookup result for one item and closes dialog 3. It writes the item's title and
 * description and the result's artist, album and genre into the activity's info fields, then opens
 * dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class Audio622123TrackInfoLoadedListener
	implements TrackInfoListener
{
	final Audio622123 activity;
	final AudioItem item;

	Audio622123TrackInfoLoadedListener(Audio622123 audio622123, AudioItem audioitem)
	{
		activity = audio622123;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		activity.removeDialog(3);
		Audio622123.access$5300(activity);
		activity.infoTitle = item.title;
		// A null result gives blank tags; infoComment is blank either way.
		if (trackinfo != null)
		{
			activity.infoArtist = trackinfo.artist;
			activity.infoAlbum = trackinfo.album;
			activity.infoGenre = trackinfo.genre;
		} else
		{
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoGenre = "";
		}
		activity.infoComment = "";
		activity.infoDescription = item.description;
		Audio622123.access$5100(activity);
		activity.showingTrackInfo = true;
		Audio622123.access$5500(activity);
		activity.showDialog(2);
	}
}
