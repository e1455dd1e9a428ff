package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio621980TrackInfoErrorRunnable
  implements Runnable
{
  final Audio621980 audio;

  Audio621980TrackInfoErrorRunnable(Audio621980 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // Dialog 3 is removed first, as on the success paths.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
