/*
 * Applies a track-info result for one AudioItem to Audio622099, clearing infoTask, filling the
 * fields and resetting the scroll before dialog 2 opens.
 */
package com.mivorio.dev731714.app796868;

final class Audio622099TrackInfoLoadedListener
	implements TrackInfoListener
{
	final Audio622099 audio;
	final AudioItem item;

	Audio622099TrackInfoLoadedListener(Audio622099 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoUpdated(StreamMetadata trackinfo)
	{
		audio.removeDialog(3);
		audio.infoTask = null;
		audio.trackInfoTitle = item.title;
		if (trackinfo != null)
		{
			audio.trackInfoArtist = trackinfo.artist;
			audio.trackInfoAlbum = trackinfo.album;
			audio.trackInfoYear = trackinfo.year;
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		// trackInfoItem is cleared only after the fields are filled, unlike the fallback runnable,
		// which clears it first.
		audio.trackInfoItem = null;
		audio.showDialog(2);
	}
}
