/*
 * Forwards track info updates for one fixed AudioItem to Audio622083.showTrackInfo, and records in
 * lastFailedUrl the URL from a failure reported with status -3 or -1.
 */
package com.mivorio.dev731714.app796868;

final class Audio622083TrackInfoDownloadListener implements TrackInfoListener
	{
		final Audio622083 audio;
		final AudioItem item;
		
		Audio622083TrackInfoDownloadListener(Audio622083 audio, AudioItem item)
		{
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onTrackInfoUpdated(StreamMetadata trackInfo)
		{
			this.audio.showTrackInfo(this.item, trackInfo);
		}

		public final void onDownloadFailed(String url, int status)
		{
			// Only statuses -3 and -1 record the URL; other error statuses are ignored.
			if (status == -3 || status == -1)
			{
				this.audio.lastFailedUrl = url;
			}
		}
	}
