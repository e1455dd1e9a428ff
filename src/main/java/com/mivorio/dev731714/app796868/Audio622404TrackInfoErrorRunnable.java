/*
 * Failure handler for an Audio622404 track info request: closes dialog 3 and shows a long toast,
 * and changes no track field.
 */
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
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
