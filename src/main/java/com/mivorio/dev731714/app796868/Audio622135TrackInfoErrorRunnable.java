/*
 * Removes dialog 3 from its owner, then shows unable_to_get_track_info as a long toast, leaving
 * every track-info field untouched.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622135TrackInfoErrorRunnable implements Runnable
{
	final Audio622135 owner;
	
	Audio622135TrackInfoErrorRunnable(Audio622135 audio)
	{
		owner = audio;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
