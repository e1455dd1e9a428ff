/*
 * Failure task for track info: run removes dialog 3 on the owning activity and shows a long toast,
 * leaving track-info fields unchanged.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622073TrackInfoErrorTask
    implements Runnable
{

    final Audio622073 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Dialog 3 is removed before the toast appears.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio622073TrackInfoErrorTask(Audio622073 activity)
    {
        this.activity = activity;
    }
}
