/*
 * Runnable that closes dialog 3 on the activity and shows a long toast saying the track info could
 * not be fetched.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio621983TrackInfoErrorToast implements Runnable
{
	final Audio621983 audio;
	
	Audio621983TrackInfoErrorToast(final Audio621983 audio) {
        this.audio = audio;
    }
	
	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
