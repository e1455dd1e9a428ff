/*
 * Ends a failed track info request on the owning Audio622043 by closing dialog 3 and showing the
 * unable_to_get_track_info toast.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622043TrackInfoErrorRunnable implements Runnable {
	final Audio622043 outer;

	Audio622043TrackInfoErrorRunnable(Audio622043 audio) {
		outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Removes dialog 3. A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
