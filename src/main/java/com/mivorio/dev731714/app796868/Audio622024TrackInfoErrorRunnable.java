/*
 * Runnable for a failed track info lookup on Audio622024: it removes dialog 3, then shows a long
 * toast with the unable-to-get-track-info string.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622024TrackInfoErrorRunnable
        implements Runnable
{

    final Audio622024 audio;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, com.mivorio.dev731714.app796868.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio622024TrackInfoErrorRunnable(Audio622024 audio)
    {
        this.audio = audio;
    }
}
