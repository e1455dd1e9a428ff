package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622404TrackInfoErrorRunnable
implements Runnable
{
	final /* synthetic */ Audio622404 this$0;
	
	Audio622404TrackInfoErrorRunnable(Audio622404 audio622404) { this$0 = audio622404; }
	
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// The literal 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
