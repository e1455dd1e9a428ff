/*
 * When run, removes dialog 3 of the held Audio622008 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622008TrackInfoErrorRunnable implements Runnable {
    final Audio622008 owner;

    Audio622008TrackInfoErrorRunnable(Audio622008 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
