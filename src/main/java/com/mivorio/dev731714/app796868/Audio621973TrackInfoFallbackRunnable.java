/*
 * Shows dialog 2 for an item without lookup data. stopTrackInfoLoading and prepareTrackInfo both
 * run before the fields are set, whereas the loaded listener calls prepareTrackInfo after
 * updateTrackInfoViews.
 */
package com.mivorio.dev731714.app796868;

final class Audio621973TrackInfoFallbackRunnable implements Runnable
{
	final Audio621973 audio;

	final AudioItem item;

	Audio621973TrackInfoFallbackRunnable(Audio621973 audio621973, AudioItem audioitem)
	{
		super();
		audio = audio621973;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Audio621973.stopTrackInfoLoading(audio);
		Audio621973.prepareTrackInfo(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// updateTrackInfoViews is called only after every field has its new value.
		Audio621973.updateTrackInfoViews(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
