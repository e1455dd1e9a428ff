package com.mivorio.dev731714.app796868;

/**
 * Fallback that shows the item's own title and description with every lookup field empty.
 */
final class Audio622075TrackInfoFallbackRunnable
	implements Runnable
{
	final Audio622075 this$0;
	final AudioItem val$item;
	
	Audio622075TrackInfoFallbackRunnable(Audio622075 audio, AudioItem item)
	{
		this.this$0 = audio;
		this.val$item = item;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null;
		// Here trackInfoItem is cleared before the fields are set, where Audio622075TrackInfoLoadedListener clears it after.
		this.this$0.trackInfoItem = null;
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
