/*
 * Handles the metadata result for one item. It closes dialog 3, clears metadataTask, fills the
 * trackInfo fields from the item and the result, resets the scroll, clears pendingItem and opens
 * dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class Audio622131TrackInfoLoadedListener implements TrackInfoListener
{
	private final AudioItem item;

	Audio622131TrackInfoLoadedListener(Audio622131 audio, AudioItem item)
	{
		outer = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoUpdated(StreamMetadata trackinfo)
	{
		outer.removeDialog(3);
		outer.metadataTask = null;
		outer.trackInfoTitle = item.title;
		// When the result is null, the three tags become empty strings instead of keeping an
		// earlier track's values.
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
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.pendingItem = null;
		outer.showDialog(2);
	}

	private final Audio622131 outer;
}
