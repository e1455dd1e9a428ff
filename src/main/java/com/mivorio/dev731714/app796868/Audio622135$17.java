package com.mivorio.dev731714.app796868;

final class Audio622135$17 implements TrackInfoListener
{
	final Audio622135 owner;
	final AudioItem item;
	
	Audio622135$17(Audio622135 audio, AudioItem ai)
	{
		owner = audio;
		item = ai;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		owner.removeDialog(3);
		Audio622135.access$5300(owner);
		
		owner.trackInfoTitle = item.title;
		// A null info still shows dialog 2 with artist, album and year blank; title and
		// description always come from the item.
		if (info != null)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio622135.access$5100(owner);
		owner.showingTrackInfo = true;

		Audio622135.access$5500(owner);
		owner.showDialog(2);
	}
}
