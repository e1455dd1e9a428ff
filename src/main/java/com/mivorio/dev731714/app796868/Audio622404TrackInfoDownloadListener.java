package com.mivorio.dev731714.app796868;

final class Audio622404TrackInfoDownloadListener
implements TrackInfoListener
{
	final /* synthetic */ Audio622404 this$0;
	final /* synthetic */ AudioItem val$item;
	
	Audio622404TrackInfoDownloadListener(Audio622404 audio622404, AudioItem audioItem)
	{
		this$0 = audio622404;
		val$item = audioItem;
	}
	
	@Override
	public final void onTrackInfoUpdated(StreamMetadata info)
	{
		this$0.showTrackInfo(val$item, info);
	}
	
	public final void onDownloadFailed(String html, int responseCode)
	{
		
		// Only codes -3 and -1 keep the page in lastBadHtml. Any other code leaves it unchanged.
		if (responseCode == -3 || responseCode == -1) 
				this$0.lastBadHtml = html;
	}
}
