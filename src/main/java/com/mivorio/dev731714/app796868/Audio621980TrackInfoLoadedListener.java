package com.mivorio.dev731714.app796868;

final class Audio621980TrackInfoLoadedListener implements TrackInfoListener
{
	final Audio621980 audio;
	final AudioItem item;

	Audio621980TrackInfoLoadedListener(Audio621980 audio, AudioItem audioItem) {
		this.audio = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfoUpdated(StreamMetadata trackInfo)
	{
		// All fields are filled in before the scroll is reset and showDialog() runs. A null
		// trackInfo keeps the item's title and blanks artist, album and year, so the previous item's
		// values do not carry over.
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoTitle = item.title;
		if(trackInfo != null)
		{
			// a file without a title tag keeps the playlist's title
			if((trackInfo.title != null) && (trackInfo.title.length() > 0))
				audio.trackInfoTitle = trackInfo.title;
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
        audio.gettingTrackInfo = null;
		audio.showDialog(2);
	};
}
