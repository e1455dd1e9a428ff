/*
 * Opens dialog 2 with only the item's title and description, after removing dialog 3 and clearing
 * trackInfoTask and trackInfoItem. Artist, album, year and shoutcast are set to empty strings, and
 * trackInfoScrollY to 0.
 */
package com.mivorio.dev731714.app796868;

final class Audio622075TrackInfoFallbackRunnable
	implements Runnable
{
	final Audio622075 audio;
	final AudioItem item;
	
	Audio622075TrackInfoFallbackRunnable(Audio622075 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.audio.removeDialog(3);
		this.audio.trackInfoTask = null;
		// Here trackInfoItem is cleared before the fields are set, where Audio622075TrackInfoLoadedListener clears it after.
		this.audio.trackInfoItem = null;
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
