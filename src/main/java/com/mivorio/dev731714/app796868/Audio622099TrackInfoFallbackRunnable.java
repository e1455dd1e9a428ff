/*
 * Shows dialog 2 for an AudioItem whose details were not fetched, after clearing infoTask and
 * trackInfoItem and resetting the scroll to 0.
 */
package com.mivorio.dev731714.app796868;

final class Audio622099TrackInfoFallbackRunnable
	implements Runnable
{
	final Audio622099 audio;
	final AudioItem item;

	Audio622099TrackInfoFallbackRunnable(Audio622099 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.infoTask = null;
		audio.trackInfoItem = null;
		audio.trackInfoTitle = item.title;
		// Blank artist, album and year match what the loaded listener sets for a null result.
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
