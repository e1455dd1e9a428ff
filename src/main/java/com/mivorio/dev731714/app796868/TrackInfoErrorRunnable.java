/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched, leaving the
 * activity's other track-info fields as they were.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio621940 activity;

    TrackInfoErrorRunnable(Audio621940 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
