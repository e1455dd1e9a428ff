package com.mivorio.dev731714.app796868;

/**
 * Same result as the track info listener, but with only the item's title and description.
 * The pending item is cleared before the fields are filled here.
 */
final class Audio622131TrackInfoFallbackRunnable implements Runnable
{
	private final AudioItem item;

	Audio622131TrackInfoFallbackRunnable(Audio622131 audio, AudioItem item)
	{
		outer = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.metadataTask = null;
		outer.pendingItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	private final Audio622131 outer;
}
