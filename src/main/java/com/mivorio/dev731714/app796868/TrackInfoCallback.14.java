package com.mivorio.dev731714.app796868;

final class TrackInfoCallback implements TrackInfoListener
{
	final AudioItem item;
	final Audio622393 owner;

	TrackInfoCallback(Audio622393 owner0, AudioItem item0)
	{
		owner = owner0;
		item = item0;
	}

	@Override
	public void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		Audio622393.access$5300(owner);
		owner.trackInfoTitle = item.title;
		// A null trackInfo still opens dialog 2, with artist, album and year blank. Title and
		// description always come from the item.
		if(trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio622393.access$5100(owner);
		owner.showingTrackInfo = true;
		Audio622393.access$5500(owner);
		owner.showDialog(2);
	}
}
