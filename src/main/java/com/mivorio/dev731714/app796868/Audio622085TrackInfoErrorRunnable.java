package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622085TrackInfoErrorRunnable implements Runnable {
    final /* synthetic */ Audio622085 this$0;
    
    Audio622085TrackInfoErrorRunnable(final Audio622085 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
