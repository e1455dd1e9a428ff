/*
 * Forwards each track-info update to owner.showTrackInfo together with the item given at
 * construction. On a failed download with code -3 or -1 it stores the url string in lastBadHtml;
 * other codes are ignored.
 */
package com.mivorio.dev731714.app796868;

final class Audio622058TrackInfoDownloadListener
implements TrackInfoListener
{
	Audio622058TrackInfoDownloadListener(Audio622058 owner, AudioItem audioItem) 
	{
		this.owner = owner;
		this.item = audioItem;
	}

	@Override
	public void onTrackInfoUpdated(StreamMetadata trackInfo) 
	{
		owner.showTrackInfo(item, trackInfo);
	}

	public void onDownloadFailed(String urlString, int errorCode) 
	{
		if (errorCode == -3 ||
			errorCode == -1)
		{
			owner.lastBadHtml = urlString;			
		}
	}

	final Audio622058 owner;
	final AudioItem item;
}
