/*
 * Closes dialog 3 on the Audio621990 activity and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio621990TrackInfoErrorRunnable implements Runnable{
	
	final Audio621990 activity;
	
	Audio621990TrackInfoErrorRunnable(Audio621990 activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
