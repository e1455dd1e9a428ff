package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622029TrackInfoErrorRunnable implements Runnable
{
    @Override
    public void run()
    {
        audio.removeDialog(3);
        // Dismisses dialog 3 and shows a toast with duration 1, which is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    private final Audio622029 audio;

    Audio622029TrackInfoErrorRunnable(Audio622029 audio)
    {
        this.audio = audio;
    }
}
