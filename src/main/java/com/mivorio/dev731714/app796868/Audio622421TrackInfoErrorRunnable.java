/*
 * Removes dialog 3 from the Audio622421 activity and shows a long toast with the
 * unable_to_get_track_info message; nothing else changes.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622421TrackInfoErrorRunnable implements Runnable {
    
    final Audio622421 activity;

    Audio622421TrackInfoErrorRunnable(Audio622421 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
