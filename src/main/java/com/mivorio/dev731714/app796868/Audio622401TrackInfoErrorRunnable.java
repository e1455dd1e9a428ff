package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622401TrackInfoErrorRunnable implements Runnable {
    final Audio622401 this$0;

    Audio622401TrackInfoErrorRunnable(Audio622401 audio) {
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
