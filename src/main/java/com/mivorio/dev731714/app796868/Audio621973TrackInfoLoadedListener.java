/*
 * Fills Audio621973's track-info fields for one item after a lookup and opens dialog 2. It calls
 * stopTrackInfoLoading first, then updateTrackInfoViews and prepareTrackInfo once the fields are
 * set.
 */
package com.mivorio.dev731714.app796868;

final class Audio621973TrackInfoLoadedListener implements TrackInfoListener
{
	final Audio621973 audio;

	final AudioItem item;

	Audio621973TrackInfoLoadedListener(Audio621973 audio621973, AudioItem audioitem)
	{
		super();
		audio = audio621973;
		item = audioitem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackinfo)
	{
		audio.removeDialog(3);
		Audio621973.stopTrackInfoLoading(audio);
		audio.trackInfoTitle = item.title;
		// A null result leaves artist, album and year empty instead of holding the previous item's
		// values.
		if (trackinfo != null)
		{
			audio.trackInfoArtist = trackinfo.artist;
			audio.trackInfoAlbum = trackinfo.album;
			audio.trackInfoYear = trackinfo.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio621973.updateTrackInfoViews(audio);
		audio.showingTrackInfo = true;
		Audio621973.prepareTrackInfo(audio);
		audio.showDialog(2);
	}
}
