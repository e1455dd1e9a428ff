package com.mivorio.dev731714.app796868;

final class TrackInfoLoadedListener implements TrackInfoListener
	{
		final Audio622083 audio;
		final AudioItem item;
		
		TrackInfoLoadedListener(Audio622083 audio, AudioItem item)
		{
			this.audio = audio;
			this.item = item;
		}
		
		@Override
		public final void onTrackInfo(TrackInfo info)
		{
			this.audio.removeDialog(3);
			Audio622083.access$5300(this.audio);
			// Title and description always come from the item; only artist, album and year come
			// from info.
			this.audio.trackInfoTitle = this.item.title;
			if (info != null)
			{
				this.audio.trackInfoArtist = info.artist;
				this.audio.trackInfoAlbum = info.album;
				this.audio.trackInfoYear = info.year;
			}
			else
			{
				// With no info the dialog still shows, with these fields blanked so nothing from
				// an earlier track remains.
				this.audio.trackInfoArtist = "";
				this.audio.trackInfoAlbum = "";
				this.audio.trackInfoYear = "";
			}
			this.audio.trackInfoShoutcast = "";
			this.audio.trackInfoDescription = this.item.description;
			
			Audio622083.access$5100(this.audio);

			this.audio.showingTrackInfo = true;
			Audio622083.access$5500(this.audio);
			this.audio.showDialog(2);
		}
	}
