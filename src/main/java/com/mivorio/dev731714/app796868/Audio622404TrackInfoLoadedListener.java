/*
 * Fills the Audio622404 track info fields for one item once its info arrives, then shows dialog 2
 * in place of dialog 3. The title and description always come from the item, not from the info.
 */
package com.mivorio.dev731714.app796868;

final class Audio622404TrackInfoLoadedListener
implements TrackInfoListener
{
	final Audio622404 audio;
	final AudioItem item;
	
	Audio622404TrackInfoLoadedListener(Audio622404 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoUpdated(StreamMetadata trackInfo)
	{
		audio.removeDialog(3);
		audio.currentTask = null;
		audio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings.
		if (trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingTrack = null;
		audio.showDialog(2);
	}
}
