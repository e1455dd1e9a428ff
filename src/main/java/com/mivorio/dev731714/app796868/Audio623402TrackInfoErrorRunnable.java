/*
 * Closes dialog 3 on the owning screen and shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio623402TrackInfoErrorRunnable implements Runnable {
	final Audio623402 owner;

	Audio623402TrackInfoErrorRunnable(Audio623402 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();    			
	}
}
