/*
 * Passes metadata updates for its item to the owner's showTrackInfo. It stores the HTML of a
 * failed download in lastBadHtml only when the code is -3 or -1.
 */
package com.mivorio.dev731714.app796868;

final class Audio622131TrackInfoDownloadListener implements TrackInfoListener
{
	private final AudioItem item;

	Audio622131TrackInfoDownloadListener(Audio622131 audio, AudioItem item)
	{
		outer = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoUpdated(StreamMetadata trackInfo)
	{
		outer.showTrackInfo(item, trackInfo);
	}

	public final void onDownloadFailed(String html, int code)
	{
		if (code == -3 || code == -1)
			outer.lastBadHtml = html;
	}

	private final Audio622131 outer;
}
