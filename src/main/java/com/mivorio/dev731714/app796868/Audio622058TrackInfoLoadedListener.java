package com.mivorio.dev731714.app796868;

final class Audio622058TrackInfoLoadedListener
implements TrackInfoListener
{
	Audio622058TrackInfoLoadedListener(Audio622058 owner, AudioItem audioItem) 
	{
		this.owner = owner;
		this.item = audioItem;
	}

	@Override
	public void onTrackInfoUpdated(StreamMetadata trackInfo) 
	{
		// Dialog 3 is removed and the task cleared before dialog 2 is shown.
		owner.removeDialog(3);
		owner.pendingTask = null;
				
		owner.trackInfoTitle = item.title;
		// Null info blanks artist, album and year, so values from an earlier item are not kept.
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
   			owner.trackInfoArtist = "";
   			owner.trackInfoAlbum = "";
   			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
				
		// All trackInfo fields are set before the scroll is reset and the dialog shown.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingItem = null;
		owner.showDialog(2);
	}

	final Audio622058 owner;
	final AudioItem item;
}
