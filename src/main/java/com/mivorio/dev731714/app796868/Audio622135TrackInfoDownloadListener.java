/*
 * Ties one Audio622135 owner to one item. Updated info is passed straight to owner.showTrackInfo
 * with that item, and failures with code -3 or -1 store the URL in owner.lastFailedUrl.
 */
package com.mivorio.dev731714.app796868;

final class Audio622135TrackInfoDownloadListener implements TrackInfoListener
{
	final Audio622135 owner;
	final AudioItem item;
	
	Audio622135TrackInfoDownloadListener(Audio622135 audio, AudioItem ai)
	{
		owner = audio;
		item = ai;
	}

	@Override
	public final void onTrackInfoUpdated(StreamMetadata info)
	{
		owner.showTrackInfo(item, info);
	}

	public final void onDownloadFailed(String url, int result)
	{
		if (result == -3 || result == -1)
		{
			// Remember this failed URL.
			owner.lastFailedUrl = url;
		}
	}
}
