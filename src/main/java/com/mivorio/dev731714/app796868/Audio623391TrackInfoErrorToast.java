/*
 * Removes the owner's dialog 3, then shows the unable_to_get_track_info string as a long toast
 * over the owner.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio623391TrackInfoErrorToast implements Runnable {
	final Audio623391 owner;

	Audio623391TrackInfoErrorToast(Audio623391 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(
				owner,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
