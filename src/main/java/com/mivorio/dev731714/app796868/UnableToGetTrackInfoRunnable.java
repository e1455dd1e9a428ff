/*
 * Removes dialog 3 and shows a long toast saying track info could not be got, using audio as the
 * toast's Context.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
		final Audio621946 audio;

		UnableToGetTrackInfoRunnable(Audio621946 audio) {
			this.audio = audio;
		}

		@Override
		public final void run() {
			audio.removeDialog(3);
			Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
