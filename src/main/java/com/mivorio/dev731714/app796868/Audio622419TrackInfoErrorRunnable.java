/*
 * Reports a failure by removing dialog 3 from Audio622419 and showing a long toast with the
 * unable_to_get_track_info message.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622419TrackInfoErrorRunnable implements Runnable
{
    final Audio622419 audio;

    Audio622419TrackInfoErrorRunnable(Audio622419 audio622419)
    {
        this.audio = audio622419;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
