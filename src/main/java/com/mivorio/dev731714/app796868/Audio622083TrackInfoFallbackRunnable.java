/*
 * Fallback for track info: clears the pending metadata task and item, fills the track-info fields
 * from the item alone with artist, album, year and Shoutcast text left blank, and shows dialog 2
 * in place of dialog 3.
 */
package com.mivorio.dev731714.app796868;

final class Audio622083TrackInfoFallbackRunnable implements Runnable
	{
		final Audio622083 audio;
		final AudioItem item;
		
		Audio622083TrackInfoFallbackRunnable(Audio622083 audio, AudioItem item)
		{
			this.audio = audio;
			this.item = item;
		}
		
		@Override
		public final void run()
		{
			this.audio.removeDialog(3);
			this.audio.metadataTask = null;
			
			this.audio.pendingTrackItem = null;

			this.audio.trackInfoTitle = this.item.title;
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
			this.audio.trackInfoShoutcast = "";
			this.audio.trackInfoDescription = this.item.description;
			
			// Reset so the dialog opens scrolled to the top.
			this.audio.trackInfoScrollY = 0;
			
			this.audio.showingTrackInfo = true;
			
			this.audio.showDialog(2);
		}
	}
