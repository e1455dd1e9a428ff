/*
 * Removes the owner's dialog 3, then shows the unable_to_get_track_info string as a long toast,
 * with the owner as context.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622058TrackInfoErrorRunnable
implements Runnable
{
	Audio622058TrackInfoErrorRunnable(Audio622058 owner) 
	{
		this.owner = owner;
	}

	public void run() 
	{
		owner.removeDialog(3);
		
	    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	final Audio622058 owner;
}
