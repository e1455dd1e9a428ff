/*
 * Handles track info callbacks for one item on behalf of an Audio622062 activity: an update shows
 * that item's info dialog, and a failed download with code -3 or -1 records the url in the
 * activity's lastBadUrl.
 */
package com.mivorio.dev731714.app796868;

final class Audio622062TrackInfoDownloadListener implements TrackInfoListener
{
	final Audio622062 activity;
	final AudioItem item;

	Audio622062TrackInfoDownloadListener(Audio622062 activity, AudioItem item)
	{
	this.activity = activity;
	this.item = item;
	}

	@Override
	public final void onTrackInfoUpdated(StreamMetadata info)
	{
	this.activity.showTrackInfoDialog(this.item, info);
	}

    public final void onDownloadFailed(String url, int errorCode) {
	if (errorCode == -3 || errorCode == -1) {
	    activity.lastBadUrl = url;
	}
    }
}
