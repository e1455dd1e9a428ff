/*
 * Error path for the Audio622029 track info lookup. Unlike the fallback, it opens no info dialog
 * and changes no track fields.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622029TrackInfoErrorRunnable implements Runnable
{
    @Override
    public void run()
    {
        audio.removeDialog(3);
        // Dismisses dialog 3 and shows a long toast.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Audio622029 audio;

    Audio622029TrackInfoErrorRunnable(Audio622029 audio)
    {
        this.audio = audio;
    }
}
