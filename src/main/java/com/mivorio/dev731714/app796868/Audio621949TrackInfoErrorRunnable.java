package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio621949TrackInfoErrorRunnable implements Runnable
{
    final Audio621949 this$0;

    Audio621949TrackInfoErrorRunnable(Audio621949 audio621949)
    {
        this$0 = audio621949;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Dialog 3 is removed first. A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
