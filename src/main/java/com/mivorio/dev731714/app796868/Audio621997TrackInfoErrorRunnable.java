/*
 * Closes dialog 3 on the Audio621997, then shows a long toast saying track info is unavailable.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio621997TrackInfoErrorRunnable implements Runnable {
	final Audio621997 outer;
	Audio621997TrackInfoErrorRunnable(Audio621997 outer1) {
		outer = outer1;
	}
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
