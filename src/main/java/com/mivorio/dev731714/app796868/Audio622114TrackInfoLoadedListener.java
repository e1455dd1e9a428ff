package com.mivorio.dev731714.app796868;

/**
 * Fills the track-info fields for one AudioItem and shows dialog 2 after removing dialog 3.
 */
final class Audio622114TrackInfoLoadedListener
	implements TrackInfoListener
{
	final Audio622114 this$0;
	final AudioItem val$a;

	Audio622114TrackInfoLoadedListener(Audio622114 audio, AudioItem item)
	{
		this$0 = audio;
		val$a = item;
	}

	@Override
	public final void onTrackInfoUpdated(StreamMetadata trackInfo)
	{
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.trackTitle = val$a.title;
		// With no TrackInfo, the fields are set to empty strings so values from an earlier track
		// do not remain.
		if (trackInfo != null)
		{
			this$0.trackArtist = trackInfo.artist;
			this$0.trackAlbum = trackInfo.album;
			this$0.trackYear = trackInfo.year;
		}
		else
		{
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackYear = "";
		}
		// The shoutcast text is always cleared for an item.
		this$0.trackShoutcast = "";
		this$0.trackDescription = val$a.description;
		this$0.trackInfoScrollY = 0;
		// Set before showDialog(2) is called.
		this$0.showingTrackInfo = true;
		this$0.trackInfoItem = null;
		this$0.showDialog(2);
	}
}
