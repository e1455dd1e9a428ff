package com.mivorio.dev731714.app796868;

final class Audio622379TrackInfoLoadedListener implements TrackInfoListener {
	@Override
	public final void onTrackInfoUpdated(StreamMetadata trackInfo) {
		// Dialog 3 is closed before the fields are filled and dialog 2 is shown.
		this$0.removeDialog(3);
		this$0.infoTaskRef = null;
    	this$0.trackInfoTitle = item.title;
    	// With no track info, artist, album and year are blanked. Title and description always
    	// come from the item.
    	if (trackInfo != null) {
        	this$0.trackInfoArtist = trackInfo.artist;
        	this$0.trackInfoAlbum = trackInfo.album;
        	this$0.trackInfoYear = trackInfo.year;
    	} else {
        	this$0.trackInfoArtist = "";
        	this$0.trackInfoAlbum = "";
        	this$0.trackInfoYear = "";
    	}
    	this$0.trackInfoShoutcast = "";
    	this$0.trackInfoDescription = item.description;
    	this$0.trackInfoScrollY = 0;
		// Set before showDialog(2) is called.
		this$0.showingTrackInfo = true;
		this$0.pendingItem = null;
		this$0.showDialog(2);
		
	}
	Audio622379TrackInfoLoadedListener(Audio622379 audio622379, AudioItem audioitem)
	{
		this$0 = audio622379;
		item = audioitem;
	}
	
	final Audio622379 this$0;
	final AudioItem item;
}
