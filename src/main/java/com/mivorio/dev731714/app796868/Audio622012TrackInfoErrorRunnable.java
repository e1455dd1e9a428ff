/*
 * Removes dialog 3 from Audio622012 and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622012TrackInfoErrorRunnable implements Runnable {
    final Audio622012 owner;

    Audio622012TrackInfoErrorRunnable(Audio622012 audio622012) {
        super();
        owner = audio622012;
    }

    @Override
    public final void run() {
        // Dropping dialog 3 means a later showDialog(3) builds it anew.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
