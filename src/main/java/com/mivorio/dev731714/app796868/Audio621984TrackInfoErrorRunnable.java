package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio621984TrackInfoErrorRunnable implements Runnable {
    final Audio621984 this$0;

    Audio621984TrackInfoErrorRunnable(Audio621984 p1) {
        this$0 = p1;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
