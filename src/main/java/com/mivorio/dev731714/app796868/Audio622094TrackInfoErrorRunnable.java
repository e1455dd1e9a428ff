/*
 * On a failed track-info lookup, removes dialog 3 from Audio622094 and shows a long
 * unable_to_get_track_info toast; a duration of 1 is Toast.LENGTH_LONG.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622094TrackInfoErrorRunnable implements Runnable {
    final Audio622094 outer;

    Audio622094TrackInfoErrorRunnable(final Audio622094 audio) {
        this.outer = audio;
    }

    @Override
    public void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
