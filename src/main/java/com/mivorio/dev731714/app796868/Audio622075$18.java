package com.mivorio.dev731714.app796868;

/**
 * Fallback that shows the item's own title and description with every lookup field empty.
 */
final class Audio622075$18
	implements Runnable
{
	final Audio622075 this$0;
	final AudioItem val$item;
	
	Audio622075$18(Audio622075 audio, AudioItem item)
	{
		this.this$0 = audio;
		this.val$item = item;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		Audio622075.access$5300(this.this$0);
		// Here access$5500 runs before the fields are set, where Audio622075$17 calls it after.
		Audio622075.access$5500(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Audio622075.access$5100(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
