/*
 * Listener bound to one AudioItem that turns a metadata result into the track-info dialog. It
 * removes dialog 3, clears currentTask, fills the fields, resets the scroll, clears pendingItem
 * and shows dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class Audio622115TrackInfoLoadedListener
	implements TrackInfoListener
{
	final Audio622115 audio;
	final AudioItem item;
	
	Audio622115TrackInfoLoadedListener(final Audio622115 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoUpdated(StreamMetadata info)
	{
		// The fields are filled before the scroll is reset and showDialog(2), so the dialog shows
		// this track.
		audio.removeDialog(3);
		audio.currentTask = null;
		audio.trackInfoTitle = item.title;
		if (info != null)
		{
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		}
		else
		{
			// A null result blanks artist, album and year, so values from an earlier track do not
			// remain.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		// pendingItem is cleared after the fields are set, whereas the fallback runnable clears it
		// before setting them.
		audio.pendingItem = null;
		audio.showDialog(2);
	}
}
