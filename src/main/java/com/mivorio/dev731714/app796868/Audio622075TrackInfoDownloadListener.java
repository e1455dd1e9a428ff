package com.mivorio.dev731714.app796868;

/**
 * Download listener bound to a single item.
 */
final class Audio622075TrackInfoDownloadListener
	implements TrackInfoListener
{
	final Audio622075 this$0;
	final AudioItem val$item;
	
	Audio622075TrackInfoDownloadListener(Audio622075 audio, AudioItem item)
	{
		this.this$0 = audio;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfoUpdated(StreamMetadata info)
	{
		this.this$0.showTrackInfo(this.val$item, info);
	}

	public final void onDownloadFailed(String html, int code)
	{
		// Only codes -3 and -1 keep the returned html. Other error codes are ignored.
		if ((code == -3) || (code == -1))
		{
			this.this$0.lastBadHtml = html;
		}
	}
}
