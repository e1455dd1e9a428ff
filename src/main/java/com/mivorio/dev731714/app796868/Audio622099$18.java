package com.mivorio.dev731714.app796868;

final class Audio622099$18
	implements Runnable
{
	final Audio622099 audio;
	final AudioItem item;

	Audio622099$18(Audio622099 audio1, AudioItem audioitem)
	{
		audio = audio1;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// Shows the info dialog with only the item's title and description. All other fields are
		// emptied.
		audio.removeDialog(3);
		Audio622099.access$5300(audio);
		Audio622099.access$5500(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio622099.access$5100(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
