package com.mivorio.dev731714.app796868;

final class Audio622404TrackInfoLoadedListener
implements TrackInfoListener
{
	final /* synthetic */ Audio622404 this$0;
	final /* synthetic */ AudioItem val$item;
	
	Audio622404TrackInfoLoadedListener(Audio622404 audio622404, AudioItem audioItem)
	{
		this$0 = audio622404;
		val$item = audioItem;
	}
	
	@Override
	public final void onTrackInfoUpdated(StreamMetadata trackInfo)
	{
		this$0.removeDialog(3);
		this$0.currentTask = null;
		this$0.trackInfoTitle = val$item.title;
		// A null trackInfo still opens the dialog, with artist, album and year blank rather than
		// null.
		if (trackInfo != null)
		{
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		}
		else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		// All fields are filled before showingTrackInfo is set and the dialog is shown, so the
		// dialog reads complete values.
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.pendingTrack = null;
		this$0.showDialog(2);
	}
}
