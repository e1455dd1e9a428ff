/*
 * Closes dialog 3 on Audio621978, then shows a long toast saying track info could not be fetched;
 * no track info fields change.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio621978TrackInfoErrorRunnable implements Runnable {
	final Audio621978 activity;


	Audio621978TrackInfoErrorRunnable(Audio621978 aActivity) {
		activity = aActivity;
	}


	@Override
	public final void run() {
		activity.removeDialog(3);
		// Duration 1 equals Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
