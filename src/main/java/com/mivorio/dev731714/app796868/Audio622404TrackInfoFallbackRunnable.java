package com.mivorio.dev731714.app796868;

final class Audio622404TrackInfoFallbackRunnable
implements Runnable
{
	final Audio622404 audio;
	final AudioItem item;
	
	Audio622404TrackInfoFallbackRunnable(Audio622404 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		// Same steps as Audio622404TrackInfoLoadedListener with no track info. Here, though, the pending track is
		// cleared before the fields are filled.
		audio.removeDialog(3);
		audio.currentTask = null;
		audio.pendingTrack = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
