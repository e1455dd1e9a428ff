/*
 * Runnable for a track-info failure. It closes dialog 3 on its activity and shows the
 * unable_to_get_track_info message as a long toast.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622106TrackInfoErrorRunnable implements Runnable {
	final Audio622106 outer;

	Audio622106TrackInfoErrorRunnable(Audio622106 activity) {
		this.outer = activity;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG; dialog 3 is already removed.
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
	}
}
