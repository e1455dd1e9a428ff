package com.mivorio.dev731714.app796868;

final class TrackInfoDownloadListener implements TrackLoader.DownloadListener
{
	final Audio622062 activity;
	final AudioItem item;

	TrackInfoDownloadListener(Audio622062 activity, AudioItem item)
	{
	this.activity = activity;
	this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo2 info)
	{
	Audio622062.access$3300(this.activity, this.item, info);
	}

    @Override
    public final void onError(String url, int errorCode) {
	// Only codes -3 and -1 record the URL in lastBadUrl. Any other code leaves it unchanged.
	if (errorCode == -3 || errorCode == -1) {
	    activity.lastBadUrl = url;
	}
    }
}
