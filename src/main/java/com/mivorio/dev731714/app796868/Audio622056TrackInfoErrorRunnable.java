/*
 * Reports to the user of Audio622056 that track info could not be fetched, by removing dialog 3
 * and showing a long unable_to_get_track_info toast.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622056TrackInfoErrorRunnable
        implements Runnable {
    final Audio622056 owner;

    Audio622056TrackInfoErrorRunnable(Audio622056 activity) {
        this.owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
