/*
 * Runnable for a failed track-info lookup. It removes dialog 3 from its activity and then shows a
 * long unable_to_get_track_info toast.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622103TrackInfoErrorRunnable
    implements Runnable
{

    final Audio622103 audio;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    Audio622103TrackInfoErrorRunnable(Audio622103 audio)
    {
        this.audio = audio;
    }
}
