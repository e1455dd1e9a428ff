/*
 * Shows dialog 2 with only the item's title and description when no metadata is available. It
 * closes dialog 3, clears the current task and pending item, blanks artist, album, year and
 * shoutcast, and resets scroll.
 */
package com.mivorio.dev731714.app796868;

final class Audio622115TrackInfoFallbackRunnable
	implements Runnable
{
	final Audio622115 audio;
	final AudioItem item;
	
	Audio622115TrackInfoFallbackRunnable(final Audio622115 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.currentTask = null;
		audio.pendingItem = null;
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
