/*
 * Opens dialog 2 from the item's own title and description alone. Before that it removes dialog 3
 * and drops the owner's pending task and pending item.
 */
package com.mivorio.dev731714.app796868;

final class Audio622058TrackInfoFallbackRunnable
implements Runnable
{
	Audio622058TrackInfoFallbackRunnable(Audio622058 owner, AudioItem audioItem) 
	{
		this.owner = owner;
		this.item = audioItem;
	}

	public void run() 
	{
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.pendingItem = null;
	
		owner.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast are blanked so that no values from an earlier track
		// remain.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
        		
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;

		owner.showDialog(2);
	}
	
	final Audio622058 owner;
	final AudioItem item;
}
