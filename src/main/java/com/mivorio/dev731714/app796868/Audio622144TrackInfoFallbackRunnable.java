/*
 * Handles the case where no track info is available. Removes dialog 3, clears trackInfoTask and
 * trackInfoItem, and takes title and description from the item with every other field empty.
 * Resets the scroll to 0 and shows dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class Audio622144TrackInfoFallbackRunnable implements Runnable
{
	final Audio622144 audio;
	final AudioItem item;
	
	Audio622144TrackInfoFallbackRunnable(Audio622144 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
