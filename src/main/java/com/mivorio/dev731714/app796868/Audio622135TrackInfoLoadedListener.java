/*
 * When track info arrives, removes dialog 3 and clears owner.metadataTask. It fills the owner's
 * trackInfo fields from the item and the result, clears gettingTrackInfoItem, then shows dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class Audio622135TrackInfoLoadedListener implements TrackInfoListener
{
	final Audio622135 owner;
	final AudioItem item;
	
	Audio622135TrackInfoLoadedListener(Audio622135 audio, AudioItem ai)
	{
		owner = audio;
		item = ai;
	}

	@Override
	public final void onTrackInfoUpdated(StreamMetadata info)
	{
		owner.removeDialog(3);
		owner.metadataTask = null;
		
		owner.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so they do not keep the values of the track
		// shown before.
		if (info != null)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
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

		owner.gettingTrackInfoItem = null;
		owner.showDialog(2);
	}
}
