package com.mivorio.dev731714.app796868;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast are
 * cleared.
 */
final class Audio622114TrackInfoFallbackRunnable
	implements Runnable
{
	final Audio622114 this$0;
	final AudioItem val$a;

	Audio622114TrackInfoFallbackRunnable(Audio622114 audio, AudioItem item)
	{
		this$0 = audio;
		val$a = item;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		// Runs before the fields are set here, whereas the TrackInfoListener version calls it
		// after them.
		this$0.trackInfoItem = null;
		this$0.trackTitle = val$a.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackYear = "";
		this$0.trackShoutcast = "";
		this$0.trackDescription = val$a.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
