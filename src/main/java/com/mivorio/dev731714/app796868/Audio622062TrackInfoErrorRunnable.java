/*
 * Removes dialog 3 from the given activity and shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622062TrackInfoErrorRunnable implements Runnable
{
	final Audio622062 activity;

	Audio622062TrackInfoErrorRunnable(Audio622062 activity)
	{
	this.activity = activity;
	}

	@Override
	public final void run()
	{
	this.activity.removeDialog(3);
	Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
