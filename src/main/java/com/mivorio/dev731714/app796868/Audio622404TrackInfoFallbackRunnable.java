package com.mivorio.dev731714.app796868;

final class Audio622404TrackInfoFallbackRunnable
implements Runnable
{
	final /* synthetic */ Audio622404 this$0;
	final /* synthetic */ AudioItem val$item;
	
	Audio622404TrackInfoFallbackRunnable(Audio622404 audio622404, AudioItem audioItem)
	{
		this$0 = audio622404;
		val$item = audioItem;
	}
	
	@Override
	public final void run()
	{
		// Same steps as Audio622404TrackInfoLoadedListener with no track info. Here, though, the pending track is
		// cleared before the fields are filled.
		this$0.removeDialog(3);
		this$0.currentTask = null;
		this$0.pendingTrack = null;
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
