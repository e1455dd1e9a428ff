package com.mivorio.dev731714.app796868;

final class TrackInfoDownloadListener implements TrackInfoDownloader.DownloadListener
	{
		final Audio622083 audio;
		final AudioItem item;
		
		TrackInfoDownloadListener(Audio622083 audio, AudioItem item)
		{
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onLoaded(TrackInfo2 info2)
		{
			Audio622083.access$3300(this.audio, this.item, info2);
		}

		@Override
		public final void onError(String url, int status)
		{
			// Only statuses -3 and -1 record the URL; other error statuses are ignored.
			if (status == -3 || status == -1)
			{
				this.audio.lastFailedUrl = url;
			}
		}
	}
