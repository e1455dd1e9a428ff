/*
 * On a failed track-info lookup, removes dialog 3 from Audio622108 and shows
 * unable_to_get_track_info as a long toast.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622108TrackInfoErrorRunnable implements Runnable
{
    private final Audio622108 activity;

    Audio622108TrackInfoErrorRunnable(final Audio622108 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
