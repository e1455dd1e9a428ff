/*
 * Removes dialog 3 from the Audio622011 activity, then shows the unable_to_get_track_info toast;
 * no track field and not the trackInfoShown flag is changed.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622011TrackInfoErrorRunnable implements Runnable {

    final Audio622011 activity;

    Audio622011TrackInfoErrorRunnable(Audio622011 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
