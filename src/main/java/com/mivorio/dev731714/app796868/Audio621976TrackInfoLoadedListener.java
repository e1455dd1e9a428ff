package com.mivorio.dev731714.app796868;

final class Audio621976TrackInfoLoadedListener implements TrackInfoListener
{
	final Audio621976 this$0;
	final AudioItem val$a;

	Audio621976TrackInfoLoadedListener(Audio621976 audio621976, AudioItem audioItem)
	{
		this$0 = audio621976;
		val$a = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo cf)
	{
		this$0.removeDialog(3);
		this$0.hideLoading();
		this$0.itemName = val$a.name;
		// A null result still finishes the display. Artist, album and genre become empty so that
		// values from an earlier item are not shown.
		if (cf != null)
		{
			this$0.artist = cf.artist;
			this$0.album = cf.album;
			this$0.genre = cf.genre;
		}
		else
		{
			this$0.artist = "";
			this$0.album = "";
			this$0.genre = "";
		}
		this$0.notes = "";
		this$0.itemUrl = val$a.url;
		this$0.refreshFields();
		this$0.infoReady = true;
		this$0.resetDisplay();
		this$0.showDialog(2);
	}
}
