/*
 * Runnable that, when run, closes dialog 3 of the held Audio622023 and shows a toast saying track
 * info could not be obtained.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622023TrackInfoErrorRunnable implements Runnable {
    final Audio622023 outer;

    Audio622023TrackInfoErrorRunnable(Audio622023 audio622023) {
        outer = audio622023;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Dialog 3 is removed first. A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
