/*
 * Failure path run instead of opening the track info dialog. Only dialog 3 is closed and an error
 * toast is shown; no track fields are touched.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622126TrackInfoErrorRunnable
    implements Runnable
{

    final Audio622126 audio;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Closes dialog 3 and shows a toast with duration 1, Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    Audio622126TrackInfoErrorRunnable(Audio622126 audio622126)
    {
        this.audio = audio622126;
    }
}
