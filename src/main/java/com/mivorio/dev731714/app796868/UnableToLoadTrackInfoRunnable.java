/*
 * Closes dialog 3 and shows a long toast saying the track info could not be loaded.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class UnableToLoadTrackInfoRunnable implements Runnable {
	final Audio621953 activity;

	UnableToLoadTrackInfoRunnable(Audio621953 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
