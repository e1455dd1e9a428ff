/*
 * Runnable that, when run, removes the activity's dialog with id 3 and shows a long toast saying
 * track info could not be retrieved.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622101TrackInfoErrorTask implements Runnable {
    final Audio622101 outer;

    Audio622101TrackInfoErrorTask(Audio622101 activity) {
        super();
        this.outer = activity;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
