/*
 * Handles arriving track info for one item. It removes dialog 3 and clears the current task and
 * the pending item. It then fills the activity's track info fields, resets the scroll position to
 * 0, marks the info as showing and opens dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class Audio622062TrackInfoLoadedListener implements TrackInfoListener
{
	final Audio622062 activity;
	final AudioItem item;

	Audio622062TrackInfoLoadedListener(Audio622062 activity, AudioItem item)
	{
	this.activity = activity;
	this.item = item;
	}

	@Override
	public final void onTrackInfoUpdated(StreamMetadata info)
	{
	this.activity.removeDialog(3);
	this.activity.currentTask = null;
	this.activity.trackInfoTitle = this.item.title;
	// A null info still opens the dialog, with blank artist, album and year, so no values from an
	// earlier track remain.
	if(info != null)
	{
	this.activity.trackInfoArtist = info.artist;
	this.activity.trackInfoAlbum = info.album;
	this.activity.trackInfoYear = info.year;
	}

	else
	{
	this.activity.trackInfoArtist = "";
	this.activity.trackInfoAlbum = "";
	this.activity.trackInfoYear = "";
	}

	this.activity.trackInfoShoutcast = "";
	this.activity.trackInfoDescription = this.item.description;
	this.activity.trackInfoScrollY = 0;
	this.activity.showingTrackInfo = true;
	this.activity.pendingItem = null;
	this.activity.showDialog(2);
	}
}
