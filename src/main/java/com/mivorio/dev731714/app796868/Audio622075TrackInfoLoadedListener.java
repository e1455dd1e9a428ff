/*
 * Fills the owner's track-info fields from the item and a StreamMetadata result, then opens dialog
 * 2. Dialog 3 is removed and trackInfoTask cleared first. trackInfoItem is cleared just before
 * showDialog runs.
 */
package com.mivorio.dev731714.app796868;

final class Audio622075TrackInfoLoadedListener
	implements TrackInfoListener
{
	final Audio622075 audio;
	final AudioItem item;
	
	Audio622075TrackInfoLoadedListener(Audio622075 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoUpdated(StreamMetadata info)
	{
		this.audio.removeDialog(3);
		this.audio.trackInfoTask = null;
		this.audio.trackInfoTitle = this.item.title;
		// A null info blanks artist, album and year.
		if (info != null)
		{
			this.audio.trackInfoArtist = info.artist;
			this.audio.trackInfoAlbum = info.album;
			this.audio.trackInfoYear = info.year;
		}
		else
		{
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.trackInfoItem = null;
		this.audio.showDialog(2);
	}
}
