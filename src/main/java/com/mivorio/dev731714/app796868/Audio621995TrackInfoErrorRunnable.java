/*
 * Closes dialog 3 on the Audio621995 activity and shows a long toast with unable_to_get_track_info
 * in place of the info dialog.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio621995TrackInfoErrorRunnable implements Runnable {
    final Audio621995 outer;

    Audio621995TrackInfoErrorRunnable(Audio621995 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
};
