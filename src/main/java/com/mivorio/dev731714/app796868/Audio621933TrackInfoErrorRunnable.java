/*
 * Runs when the track info cannot be fetched: it drops dialog 3 and shows a long toast saying so.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio621933TrackInfoErrorRunnable implements Runnable {
    final Audio621933 outer;

    Audio621933TrackInfoErrorRunnable(Audio621933 audio) {
        outer = audio;
    }

    @Override
    public void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
