/*
 * Handles a failed track info lookup on Audio621949 by removing dialog 3 and showing a long toast;
 * dialog 2 is not opened.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio621949TrackInfoErrorRunnable implements Runnable
{
    final Audio621949 audio;

    Audio621949TrackInfoErrorRunnable(Audio621949 audio621949)
    {
        this.audio = audio621949;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
