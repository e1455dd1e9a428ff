package com.mivorio.dev731714.app796868;

/**
 * Shows the track info for the item once the lookup has returned.
 */
final class Audio622075TrackInfoLoadedListener
	implements TrackInfoListener
{
	final Audio622075 this$0;
	final AudioItem val$item;
	
	Audio622075TrackInfoLoadedListener(Audio622075 audio, AudioItem item)
	{
		this.this$0 = audio;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfoUpdated(StreamMetadata info)
	{
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null;
		this.this$0.trackInfoTitle = this.val$item.title;
		// A null info clears artist, album and year, so values from an earlier track are not
		// shown.
		if (info != null)
		{
			this.this$0.trackInfoArtist = info.artist;
			this.this$0.trackInfoAlbum = info.album;
			this.this$0.trackInfoYear = info.year;
		}
		else
		{
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		// The shoutcast field is always cleared on this path.
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.trackInfoScrollY = 0;
		// Every field is set before showDialog(2) is called.
		this.this$0.showingTrackInfo = true;
		this.this$0.trackInfoItem = null;
		this.this$0.showDialog(2);
	}
}
