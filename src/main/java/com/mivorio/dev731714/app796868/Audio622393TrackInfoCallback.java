/*
 * Handles a finished track-info lookup for one item. It closes dialog 3 and clears the owner's
 * metadata task, then takes title and description from the item and artist, album and year from
 * the metadata, left blank when it is null, before showing dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class Audio622393TrackInfoCallback implements TrackInfoListener
{
	final AudioItem item;
	final Audio622393 owner;

	Audio622393TrackInfoCallback(Audio622393 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onTrackInfoUpdated(StreamMetadata trackInfo)
	{
		owner.removeDialog(3);
		owner.metadataTask = null;
		owner.trackInfoTitle = item.title;
		if(trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingItem = null;
		owner.showDialog(2);
	}
}
