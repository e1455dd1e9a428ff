/*
 * Closes dialog 3 on Audio621986, then shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio621986TrackInfoErrorRunnable
    implements Runnable
{

    Audio621986TrackInfoErrorRunnable(Audio621986 audio621986)
    {
        owner = audio621986;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Dialog 3 was removed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    /**
     * Set once in the constructor and used as both the dialog owner and the toast's context.
     */
    final Audio621986 owner;
}
