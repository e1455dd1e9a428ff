package com.mivorio.dev731714.app796868;

/**
 * Fills the same track-info fields as Audio622135TrackInfoLoadedListener without any info: artist, album, year and
 * shoutcast blank; title and description come from the item.
 */
final class Audio622135TrackInfoFallbackRunnable implements Runnable
{
	final Audio622135 owner;
	final AudioItem item;
	
	Audio622135TrackInfoFallbackRunnable(Audio622135 audio, AudioItem ai)
	{
		owner = audio;
		item = ai;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.metadataTask = null;

		owner.gettingTrackInfoItem = null;

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
