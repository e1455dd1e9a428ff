/*
 * Runnable that closes the owner's dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class TrackInfoUnavailableToast implements Runnable {
    final Audio622119 owner;
    
    TrackInfoUnavailableToast(Audio622119 owner) {
	this.owner = owner;
    }
    
    @Override
    public final void run() {
	owner.removeDialog(3);
	// The owner serves as the Context for the toast.
	Toast.makeText(owner,
		       R.string.unable_to_get_track_info, 
		       Toast.LENGTH_LONG).show();
    }
}
