package com.mivorio.dev731714.app796868;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast. No track fields are changed.
 */
final class Audio622064TrackInfoErrorRunnable implements Runnable {
	final Audio622064 this$0;
	
	Audio622064TrackInfoErrorRunnable(Audio622064 audio622064) {
		this$0 = audio622064;
	}
	
	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
