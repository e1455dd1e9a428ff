/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched, using the owner
 * as context.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622131TrackInfoErrorRunnable implements Runnable
{
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio622131TrackInfoErrorRunnable(Audio622131 audio)
	{
		outer = audio;
	}

	private final Audio622131 outer;
}
