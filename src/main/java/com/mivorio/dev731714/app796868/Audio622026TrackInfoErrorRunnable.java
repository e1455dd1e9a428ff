/*
 * Removes dialog 3 from the held Audio622026, then shows a long toast saying track info could not
 * be obtained.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622026TrackInfoErrorRunnable implements Runnable {
	final Audio622026 outer;

	Audio622026TrackInfoErrorRunnable(Audio622026 audio) {
		this.outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
