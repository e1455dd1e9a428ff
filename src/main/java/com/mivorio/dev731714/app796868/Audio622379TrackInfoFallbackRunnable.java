package com.mivorio.dev731714.app796868;

final class Audio622379TrackInfoFallbackRunnable implements Runnable {
	@Override
	public final void run() {
		// Same result as a null track info: only title and description come from the item, and
		// everything else is blanked.
		this$0.removeDialog(3);
		this$0.infoTaskRef = null;
		this$0.pendingItem = null;
    	this$0.trackInfoTitle = item.title;
    	this$0.trackInfoArtist = "";
    	this$0.trackInfoAlbum = "";
    	this$0.trackInfoYear = "";
    	this$0.trackInfoShoutcast = "";
    	this$0.trackInfoDescription = item.description;
    	this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
		
	}

	Audio622379TrackInfoFallbackRunnable(Audio622379 audio622379, AudioItem audioitem)
	{
		this$0 = audio622379;
		item = audioitem;
	}
	
	final Audio622379 this$0;
	final AudioItem item;
}
