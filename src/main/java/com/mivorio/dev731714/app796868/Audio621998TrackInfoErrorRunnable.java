package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio621998TrackInfoErrorRunnable implements Runnable {
    final Audio621998 this$0;

    Audio621998TrackInfoErrorRunnable(Audio621998 audio621998) {
        this.this$0 = audio621998;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
