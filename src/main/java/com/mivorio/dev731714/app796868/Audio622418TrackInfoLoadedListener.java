/*
 * On arriving metadata for one item, removes dialog 3, clears infoTask and fills Audio622418's
 * track info fields. It then resets scroll to 0, clears pendingTrackItem and shows dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class Audio622418TrackInfoLoadedListener
	implements TrackInfoListener
{
	final Audio622418 audio;
	final AudioItem item;

	Audio622418TrackInfoLoadedListener(Audio622418 audio, AudioItem item)
	{
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoUpdated(StreamMetadata trackInfo)
	{
		audio.removeDialog(3);
		audio.infoTask = null;
		
		audio.trackInfoTitle = item.title;
		// When trackInfo is null, the chained assignment leaves artist, album and year empty, and
		// the dialog still opens.
		if (trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			audio.trackInfoArtist =
					audio.trackInfoAlbum =
					audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		audio.trackInfoScrollY = 0;
		
		audio.showingTrackInfo = true;
		audio.pendingTrackItem = null;
		
		audio.showDialog(2);
	}
}
