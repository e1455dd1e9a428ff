package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio623432TrackInfoErrorRunnable implements Runnable {
    final Audio623432 this$0;

    Audio623432TrackInfoErrorRunnable(Audio623432 audio)
    {
        this$0 = audio;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
