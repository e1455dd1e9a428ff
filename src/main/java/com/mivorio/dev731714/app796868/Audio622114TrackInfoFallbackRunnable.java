/*
 * Runs when track info cannot be looked up. It closes dialog 3, drops the pending lookup task and
 * item, and fills the fields from the item alone with blank tags.
 */
package com.mivorio.dev731714.app796868;

final class Audio622114TrackInfoFallbackRunnable
	implements Runnable
{
	final Audio622114 audio;
	final AudioItem item;

	Audio622114TrackInfoFallbackRunnable(Audio622114 audio, AudioItem item)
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
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		// Scroll is reset and showingTrackInfo is set before dialog 2 opens.
		audio.showDialog(2);
	}
}
