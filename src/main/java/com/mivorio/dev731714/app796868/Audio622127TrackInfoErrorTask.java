/*
 * Runnable that closes dialog 3 on the owner and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622127TrackInfoErrorTask implements Runnable {
	final Audio622127 owner;

	Audio622127TrackInfoErrorTask(Audio622127 audio) {
		owner = audio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);

		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
