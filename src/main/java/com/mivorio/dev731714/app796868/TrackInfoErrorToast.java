/*
 * A Runnable that removes dialog 3 from its Audio621982 owner and shows a long toast saying the
 * track info could not be fetched.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {

	final Audio621982 owner;
	
	TrackInfoErrorToast(final Audio621982 owner) {
		this.owner = owner;
	}
	
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
