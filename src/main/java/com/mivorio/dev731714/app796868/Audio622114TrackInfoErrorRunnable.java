package com.mivorio.dev731714.app796868;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) with
 * unable_to_get_track_info.
 */
final class Audio622114TrackInfoErrorRunnable implements Runnable
{
	final Audio622114 this$0;

	Audio622114TrackInfoErrorRunnable(Audio622114 audio)
	{
		this$0 = audio;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
