/*
 * When track info arrives, removes dialog 3 and clears trackInfoTask. It fills the owner's
 * trackInfo fields from the item and the result, resets the scroll, and sets showingTrackInfo.
 * Only after that does it clear trackInfoItem and show dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class Audio622144TrackInfoLoadedListener implements TrackInfoListener
{
	final Audio622144 audio;
	final AudioItem item;
	
	Audio622144TrackInfoLoadedListener(Audio622144 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoUpdated(StreamMetadata trackinfo)
	{
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoTitle = item.title;
		// Null info yields empty artist, album and year, so dialog 2 never shows the previous
		// track's details.
		if (trackinfo != null)
		{
			audio.trackInfoArtist = trackinfo.artist;
			audio.trackInfoAlbum = trackinfo.album;
			audio.trackInfoYear = trackinfo.year;
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.trackInfoItem = null;
		audio.showDialog(2);
	}
}
