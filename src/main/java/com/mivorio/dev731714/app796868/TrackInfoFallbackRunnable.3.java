package com.mivorio.dev731714.app796868;

final class TrackInfoFallbackRunnable implements Runnable
	{
		final Audio622083 audio;
		final AudioItem item;
		
		TrackInfoFallbackRunnable(Audio622083 audio, AudioItem item)
		{
			this.audio = audio;
			this.item = item;
		}
		
		@Override
		public final void run()
		{
			// Shows the same dialog as TrackInfoLoadedListener with only title and description,
			// blanking the other fields so no earlier track's values remain.
			this.audio.removeDialog(3);
			Audio622083.access$5300(this.audio);
			
			Audio622083.access$5500(this.audio);

			this.audio.trackInfoTitle = this.item.title;
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
			this.audio.trackInfoShoutcast = "";
			this.audio.trackInfoDescription = this.item.description;
			
			Audio622083.access$5100(this.audio);
			
			this.audio.showingTrackInfo = true;
			
			this.audio.showDialog(2);
		}
	}
