/*
 * Removes dialog 3 and shows a long toast built from the unable_to_get_track_info string resource.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622028TrackInfoErrorRunnable implements Runnable {
	final Audio622028 owner;

	Audio622028TrackInfoErrorRunnable(final Audio622028 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3); // remove loading dialog
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
};
