/*
 * Tells the user of Audio622039 that track info could not be fetched, by removing dialog 3 and
 * then showing the unable_to_get_track_info toast.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622039TrackInfoErrorRunnable implements Runnable {
    final Audio622039 outer;

    Audio622039TrackInfoErrorRunnable(Audio622039 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Closes dialog 3 first. The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

}
