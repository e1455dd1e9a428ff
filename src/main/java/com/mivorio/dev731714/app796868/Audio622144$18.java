package com.mivorio.dev731714.app796868;

// ***** ANONYMOUS INNER CLASS
final class Audio622144$18 implements Runnable
{
	final Audio622144 audio;
	final AudioItem item;
	
	Audio622144$18(Audio622144 audio1, AudioItem audioitem)
	{
		audio = audio1;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// Shows the same dialog as the track info listener, with only the item's title and
		// description filled in and every other field blank.
		audio.removeDialog(3);
		Audio622144.access$5300(audio);
		Audio622144.access$5500(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio622144.access$5100(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
