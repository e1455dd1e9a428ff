/*
 * Handles the lookup result for one item. It closes dialog 3, stores the title and description
 * from the item and artist, album and year from the result, then opens dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class Audio622114TrackInfoLoadedListener
	implements TrackInfoListener
{
	final Audio622114 audio;
	final AudioItem item;

	Audio622114TrackInfoLoadedListener(Audio622114 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoUpdated(StreamMetadata trackInfo)
	{
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackTitle = item.title;
		// A null result still shows the dialog, with the three tags blanked rather than left over
		// from an earlier track.
		if (trackInfo != null)
		{
			audio.trackArtist = trackInfo.artist;
			audio.trackAlbum = trackInfo.album;
			audio.trackYear = trackInfo.year;
		}
		else
		{
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.trackInfoItem = null;
		audio.showDialog(2);
	}
}
