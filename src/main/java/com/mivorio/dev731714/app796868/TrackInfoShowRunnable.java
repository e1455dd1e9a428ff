/*
 * Shows track info for an item that has no metadata. It removes dialog 3, clears the current task
 * and the pending item, and fills the title and description from the item. Artist, album, year and
 * shoutcast are left blank, the scroll is reset to the top, and dialog 2 opens.
 */
package com.mivorio.dev731714.app796868;

final class TrackInfoShowRunnable implements Runnable
{
	final Audio622062 activity;
	final AudioItem item;

	TrackInfoShowRunnable(Audio622062 activity, AudioItem item)
	{
	this.activity = activity;
	this.item = item;
	}

	@Override
	public final void run()
	{
	this.activity.removeDialog(3);
	this.activity.currentTask = null;
	this.activity.pendingItem = null;
	this.activity.trackInfoTitle = this.item.title;
	this.activity.trackInfoArtist = "";
	this.activity.trackInfoAlbum = "";
	this.activity.trackInfoYear = "";
	this.activity.trackInfoShoutcast = "";
	this.activity.trackInfoDescription = this.item.description;
	this.activity.trackInfoScrollY = 0;
	// The flag is set before showDialog, matching the order used in Audio622062TrackInfoLoadedListener.
	this.activity.showingTrackInfo = true;
	this.activity.showDialog(2);
	}
}
