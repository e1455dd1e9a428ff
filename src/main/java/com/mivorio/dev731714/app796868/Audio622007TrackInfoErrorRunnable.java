/*
 * When run, removes dialog 3 of the held Audio622007 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622007TrackInfoErrorRunnable implements Runnable {
	final Audio622007 owner;

	Audio622007TrackInfoErrorRunnable(Audio622007 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Close the loading dialog
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
