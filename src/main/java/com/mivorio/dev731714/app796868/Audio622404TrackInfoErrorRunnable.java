package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622404TrackInfoErrorRunnable
implements Runnable
{
	final Audio622404 audio;
	
	Audio622404TrackInfoErrorRunnable(Audio622404 audio) { this.audio = audio; }
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		// The literal 1 equals Toast.LENGTH_LONG.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
