package com.mivorio.dev731714.app796868;

/**
 * Fills the outer activity's track info fields for the captured item and then shows dialog 2.
 */
final class Audio622131$17 implements TrackInfoListener
{
	private final AudioItem item;

	Audio622131$17(Audio622131 audio622131, AudioItem audioitem)
	{
		outer = audio622131;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		outer.removeDialog(3);
		Audio622131.access$5300(outer);
		outer.trackInfoTitle = item.title;
		// Null info still shows the dialog, with blank artist, album and year, so values from an
		// earlier track are not shown.
		if (trackinfo != null)
		{
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio622131.access$5100(outer);
		// Set before showDialog(2) so the flag is already true when the dialog appears.
		outer.showingTrackInfo = true;
		Audio622131.access$5500(outer);
		outer.showDialog(2);
	}

	private final Audio622131 outer;
}
