package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622100TrackInfoErrorRunnable implements Runnable {
  final Audio622100 this$0;

  Audio622100TrackInfoErrorRunnable(Audio622100 this$0)
  {
    this.this$0 = this$0;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
