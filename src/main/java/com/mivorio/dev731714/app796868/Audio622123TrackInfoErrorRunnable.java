/*
 * Failure path that closes dialog 3 and shows the unable-to-get-track-info toast. Dialog 2 is not
 * opened.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622123TrackInfoErrorRunnable
	implements Runnable
{
	final Audio622123 activity;

	Audio622123TrackInfoErrorRunnable(Audio622123 audio622123)
	{
		activity = audio622123;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
