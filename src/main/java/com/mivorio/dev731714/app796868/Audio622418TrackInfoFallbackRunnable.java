/*
 * Shows dialog 2 for one item when no track info is available, after removing dialog 3 and
 * clearing infoTask and pendingTrackItem.
 */
package com.mivorio.dev731714.app796868;

final class Audio622418TrackInfoFallbackRunnable
	implements Runnable
{
	final Audio622418 audio;
	final AudioItem item;

	Audio622418TrackInfoFallbackRunnable(Audio622418 audio, AudioItem item)
	{
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.infoTask = null;

		audio.pendingTrackItem = null;
		audio
				.trackInfoTitle = item.title;
		// The chained assignment sets all four fields to the same empty string.
		audio.trackInfoArtist =
				audio.trackInfoAlbum =
				audio.trackInfoYear =
				audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;

		audio.showingTrackInfo = true;
		
		audio.showDialog(2);
	}
}
