/*
 * Closes dialog 3 and tells the user with a long toast that track info could not be fetched; it
 * shows no other result.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

	final class Audio622116TrackInfoErrorRunnable implements Runnable {

		final Audio622116 activity;

		Audio622116TrackInfoErrorRunnable(final Audio622116 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.removeDialog(3);
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
