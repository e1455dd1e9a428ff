/*
 * When run, removes dialog 3 of the held Audio622005 and shows a long toast with the
 * unable_to_get_track_info string resource.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622005TrackInfoErrorRunnable implements Runnable {

    Audio622005TrackInfoErrorRunnable(Audio622005 activity) {
        this.owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

    final Audio622005 owner;

}
