package com.mivorio.dev731714.app796868;

// listener for pop up
final class Audio623428TrackInfoDownloadListener implements TrackInfoListener
{
	final Audio623428 outer;
	final AudioItem item;

	Audio623428TrackInfoDownloadListener(Audio623428 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
    }

	// show the pop up now the track info was loaded successfully
	@Override
    public final void onTrackInfoUpdated(StreamMetadata trackInfo)
	{
        outer.showTrackInfo(item, trackInfo);
    }

	// called when we've got an error
    public final void onDownloadFailed(String badHtml, int errorCode)
	{
        // Only these two codes record the returned HTML. Any other error code is ignored.
        if (errorCode == -3 || errorCode == -1)
		{
            outer.lastBadHtml = badHtml;
        }
    }
}
