/*
 * Removes dialog 3 from the Audio622083 instance and shows a long toast saying the track info
 * could not be fetched.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622083TrackInfoErrorRunnable implements Runnable
	{
		final Audio622083 audio;
		
		Audio622083TrackInfoErrorRunnable(Audio622083 audio)
		{
			this.audio = audio;
		}
		
		@Override
		public final void run()
		{
			this.audio.removeDialog(3);
			Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
