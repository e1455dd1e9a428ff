/*
 * Posted when track info cannot be fetched: it closes dialog 3 and shows the failure message as a
 * long toast.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622393TrackInfoErrorRunnable implements Runnable
{
	final Audio622393 owner;

	Audio622393TrackInfoErrorRunnable(Audio622393 owner)
	{
		this.owner = owner;
	}

	@Override
	public void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
