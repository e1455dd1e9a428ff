package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio621956TrackInfoErrorRunnable implements Runnable {
	final Audio621956 outer;

	Audio621956TrackInfoErrorRunnable(Audio621956 audio) {
		outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// The duration argument 1 is Toast.LENGTH_LONG. Dialog 3 is removed first, as in the
		// success paths.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
		return;
	}
}
