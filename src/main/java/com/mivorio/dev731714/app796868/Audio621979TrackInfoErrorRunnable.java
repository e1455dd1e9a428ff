/*
 * Removes dialog 3 and shows a toast saying the track info is unavailable; the literal 1 is
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio621979TrackInfoErrorRunnable implements Runnable {
    final Audio621979 outer;

    Audio621979TrackInfoErrorRunnable(Audio621979 audio621979) {
        outer = audio621979;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
