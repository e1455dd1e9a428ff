/*
 * Once stream metadata arrives, replaces dialog 3 with dialog 2. Before that it copies the item's
 * title and description plus the metadata's artist, album and year into the Audio622083 track-info
 * fields, and clears the pending task and item.
 */
package com.mivorio.dev731714.app796868;

final class Audio622083TrackInfoLoadedListener implements TrackInfoListener
	{
		final Audio622083 audio;
		final AudioItem item;
		
		Audio622083TrackInfoLoadedListener(Audio622083 audio, AudioItem item)
		{
			this.audio = audio;
			this.item = item;
		}
		
		@Override
		public final void onTrackInfoUpdated(StreamMetadata info)
		{
			this.audio.removeDialog(3);
			this.audio.metadataTask = null;
			this.audio.trackInfoTitle = this.item.title;
			// A null result still shows the dialog, with artist, album and year left blank as in
			// the fallback runnable.
			if (info != null)
			{
				this.audio.trackInfoArtist = info.artist;
				this.audio.trackInfoAlbum = info.album;
				this.audio.trackInfoYear = info.year;
			}
			else
			{
				this.audio.trackInfoArtist = "";
				this.audio.trackInfoAlbum = "";
				this.audio.trackInfoYear = "";
			}
			this.audio.trackInfoShoutcast = "";
			this.audio.trackInfoDescription = this.item.description;
			
			this.audio.trackInfoScrollY = 0;

			this.audio.showingTrackInfo = true;
			this.audio.pendingTrackItem = null;
			this.audio.showDialog(2);
		}
	}
